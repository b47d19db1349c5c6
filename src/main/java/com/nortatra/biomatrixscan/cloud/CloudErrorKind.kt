/*
 * Enumerates the kinds of cloud failure a Failure notice can carry.
 */
package com.nortatra.biomatrixscan.cloud

enum class CloudErrorKind {
    InvalidActivationCode,
    Unauthorized,
    NotFound,
    InvalidData,
    Network,
    Server
}
