package com.nortatra.biomatrixscan

import android.view.Choreographer
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Compose's AndroidUiDispatcher.Main is a process-wide lazy. Robolectric gives each test a fresh
 * Choreographer and clears the main looper's queue, so from the second Compose test on the dispatcher
 * keeps a stale Choreographer and believes a dispatch is still scheduled: nothing it holds ever runs
 * ("Compose did not get idle after N attempts"). Re-point it and re-arm it before each test.
 * Order it before the compose rule: @get:Rule(order = 0).
 */
class ResetUiDispatcherRule : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val main = AndroidUiDispatcher.Main
            val dispatcher = main[ContinuationInterceptor] as AndroidUiDispatcher
            val current = Choreographer.getInstance()
            setField(dispatcher, "choreographer", current)
            main[MonotonicFrameClock]?.let { setField(it, "choreographer", current) }
            setField(dispatcher, "scheduledTrampolineDispatch", false)
            setField(dispatcher, "scheduledFrameDispatch", false)
            dispatcher.dispatch(EmptyCoroutineContext) {} // reschedules whatever is still queued
            base.evaluate()
        }
    }

    private fun setField(target: Any, name: String, value: Any) {
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    }
}
