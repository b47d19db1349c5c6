/*
 * Records an upload's cloud id, delete token and upload time in epoch milliseconds.
 */
package com.nortatra.biomatrixscan.cloud

data class CloudUploadReceipt(
    val cloudId: String,
    val deleteToken: String,
    val uploadedAtEpochMs: Long,
)
