/*
 * Models cloud outcomes as a closed set, so a when over a notice can be exhaustive; Failure
 * carries a CloudErrorKind.
 */
package com.nortatra.biomatrixscan.cloud

sealed interface CloudNotice {
    data class Activated(val centerName: String) : CloudNotice
    data object Deactivated : CloudNotice
    data class Uploaded(val cloudId: String) : CloudNotice
    data class Restored(val cloudId: String, val measurementId: Long) : CloudNotice
    data class Failure(val kind: CloudErrorKind) : CloudNotice
}
