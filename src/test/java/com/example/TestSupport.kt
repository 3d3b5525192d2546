/*
 * Gives the tests a way to discard the shared AppDatabase instance, and a loop that runs queued
 * main-looper work until a condition holds or a deadline passes.
 */
package com.example

import android.os.Looper
import com.example.data.AppDatabase
import org.robolectric.Shadows.shadowOf

/** Closes the database and forgets it, as a new start of the app would. */
fun resetDatabase() {
    // INSTANCE is read and written by reflection. Closing it first and then setting it to null
    // makes the next getDatabase build a new instance.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** Runs the main looper until the condition holds, doing the step each time round. */
fun pumpUntil(timeoutMs: Long = 20_000, step: () -> Unit = {}, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is checked before any pumping, so a condition that already holds returns at
    // once. Each pass idles the looper, runs the step and sleeps 5 ms.
    while (!condition()) {
        // When the deadline passes with the condition still false, check throws
        // IllegalStateException with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        step()
        Thread.sleep(5)
    }
}
