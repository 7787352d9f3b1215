/*
 * Test helpers for Robolectric's main looper. waitFor polls a condition while draining the looper,
 * and onMain builds on it to run suspending code on Dispatchers.Main and return its result.
 */
package com.zaldabex.cpd

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/** Idles the main looper until [done] holds (background work and Retrofit results land there). */
fun waitFor(done: () -> Boolean) {
    // Gives up after ten seconds, and the final assertTrue then fails the test instead of letting
    // it hang.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        // The short sleep gives background threads time to post work before the next idle.
        Thread.sleep(5)
    }
    assertTrue(done())
}

/** Runs [block] on the main dispatcher and idles the main looper until it is back. */
@Suppress("EXPERIMENTAL_API_USAGE")
fun <T> onMain(block: suspend () -> T): T {
    val deferred = GlobalScope.async(Dispatchers.Main) { block() }
    waitFor { deferred.isCompleted }
    // Safe to read here because waitFor has asserted completion; an exception thrown in block is
    // rethrown by getCompleted.
    return deferred.getCompleted()
}
