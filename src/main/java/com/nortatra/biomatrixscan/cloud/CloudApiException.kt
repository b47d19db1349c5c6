/*
 * Cloud call failure carrying the HTTP status and a machine-readable code.
 */
package com.nortatra.biomatrixscan.cloud

class CloudApiException(
    val statusCode: Int,
    val errorCode: String,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
