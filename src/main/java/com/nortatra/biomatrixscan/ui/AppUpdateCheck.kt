/*
 * Wraps a blocking update check as a suspending call that runs on the IO dispatcher.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.update.AppUpdate
import com.nortatra.biomatrixscan.update.AppUpdateService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Cancelling the caller interrupts the thread that runs the check.
 */
suspend fun checkAppUpdate(): AppUpdate? = runInterruptible(Dispatchers.IO) {
    AppUpdateService.check("3.1")
}
