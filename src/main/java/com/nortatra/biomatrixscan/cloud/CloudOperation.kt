/*
 * Enumerates the five kinds of cloud action, each named as ongoing.
 */
package com.nortatra.biomatrixscan.cloud

enum class CloudOperation {
    Activating,
    Deactivating,
    Uploading,
    Retrieving,
    Deleting
}
