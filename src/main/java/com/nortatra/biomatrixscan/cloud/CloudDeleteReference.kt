/*
 * Identifies a cloud result to delete; the delete token is optional.
 */
package com.nortatra.biomatrixscan.cloud

data class CloudDeleteReference(
    val cloudId: String,
    val deleteToken: String?
)
