/*
 * Runs TamperCheckLauncher in a main-thread coroutine when the activity is created and cancels it
 * on destroy; mapsContains reports whether any line of this process's memory map contains a
 * marker.
 */
package org.astutetech.prvserver

import android.app.Activity
import android.os.Bundle
import app.integrity.TamperCheckLauncher
import java.io.File
import kotlinx.coroutines.*

class MainActivity : Activity(), CoroutineScope by MainScope() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch { TamperCheckLauncher(this@MainActivity).launch() }
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    companion object {
        fun mapsContains(marker: String) = File("/proc/self/maps").useLines { it.any { line -> marker in line } }
    }
}
