/*
 * Splash screen that builds a vertical status-text-and-spinner layout in code and starts setup as
 * a coroutine in its main-thread scope, where SplashWaiter does the waiting. The companion offers
 * a Retry dialog that restarts setup and a link out to the APK at serverUrl.
 */
package org.astutetech.prvserver

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.*
import app.integrity.SplashWaiter
import app.integrity.VersionHandshake
import app.integrity.serverUrl
import kotlinx.coroutines.*

class SplashActivity : Activity(), CoroutineScope by MainScope() {
    lateinit var statusText: TextView
    lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statusText = TextView(this)
        progress = ProgressBar(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(statusText)
            addView(progress)
        })
        setup()
    }

    // Each call launches a new job in the activity's scope, so every Retry press starts another
    // waiter; onDestroy cancels them all.
    private fun setup() = launch { SplashWaiter(this@SplashActivity).await() }

    suspend fun awaitSetup() = VersionHandshake(this).handshake()

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    companion object {
        /** the AES key shared with the version server */
        val keyBytes = "prvserver-aes-16".toByteArray()

        /**
         * Because the dialog can't be cancelled, Retry is its only way out.
         */
        fun showRetryDialog(activity: SplashActivity, title: String, message: String) {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("Retry") { _, _ -> activity.setup() }.show()
        }

        fun downloadApk(activity: SplashActivity) =
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$serverUrl/app.apk")))
    }
}
