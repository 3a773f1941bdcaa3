/*
 * Robolectric tests that drive the real SplashActivity and MainActivity against a version-server
 * process started on a free port per test, pumping the main looper through idleUntil until an
 * expected dialog, finish or process kill shows up. StartApp runs the same splash by hand and
 * prints each change of screen.
 */
package org.astutetech.prvserver

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.*
import android.os.Looper
import app.integrity.serverUrl
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val port = ServerSocket(0).use { it.localPort }
    private var server: Process? = null

    // serverUrl is a global that a test may change, so each test resets it to this class's port
    // and turns the network on.
    @Before fun setUp() { serverUrl = "http://127.0.0.1:$port"; network(true) }
    @After fun tearDown() { server?.destroy() }

    private fun serve(latest: Int) {
        server = ProcessBuilder("java", "stubs/VersionServer.java", "$port", "$latest").start()
        // Blocks until the server prints its startup line, which comes after it starts listening,
        // so the first request can't arrive too early.
        server!!.inputStream.bufferedReader().readLine()
    }
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private fun dialog(title: String): AlertDialog {
        assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        return ShadowAlertDialog.getLatestAlertDialog().also { assertEquals(title, shadowOf(it).title) }
    }
    // idleUntil(0) { true } makes exactly one looper pass, so work the click posted runs before
    // the test continues.
    private fun AlertDialog.press() = getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idleUntil(0) { true } }
    private fun opensMain(splash: SplashActivity) {
        assertTrue(idleUntil { splash.isFinishing })
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(android.R.anim.slide_in_left, shadowOf(splash).pendingTransitionEnterAnimationResourceId)
    }

    @Test fun upToDateOpensMain() {
        serve(1)
        val splash = splash()
        assertEquals("Checking version…", splash.statusText.text.toString())
        opensMain(splash)
    }

    @Test fun updateRequiredDownloadsApk() {
        serve(2)
        val splash = splash()
        dialog("Update required").press()
        val view = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("$serverUrl/app.apk", view.dataString)
    }

    @Test fun noNetworkRetryRunsSetupAgain() {
        network(false)
        splash()
        val first = dialog("No Internet")
        first.press()
        assertNotSame(first, dialog("No Internet"))
    }

    // Nothing listens yet, so the first error names the port; with the server up, /none/prefetch
    // matches no context and gets a 404, giving No prefetch response; dropping the suffix lets the
    // third try reach MainActivity.
    @Test fun serverDownOrFailingThenRetryOpensMain() {
        serverUrl += "/none"
        val splash = splash()
        assertTrue(shadowOf(dialog("Handshake Failed")).message.contains("$port"))
        serve(1)
        dialog("Handshake Failed").press()
        assertEquals("No prefetch response", shadowOf(dialog("Handshake Failed")).message)
        serverUrl = serverUrl.removeSuffix("/none")
        dialog("Handshake Failed").press()
        opensMain(splash)
    }

    @Test fun tamperScanKillsOnTraces() {
        fun scanKills(): Boolean {
            ShadowProcess.clearKilledProcesses()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The scan has finished once the activity's scope has no child jobs left.
            assertTrue(idleUntil { main.coroutineContext.job.children.none() })
            return ShadowProcess.wasKilled(android.os.Process.myPid())
        }
        assertFalse(scanKills())
        // The socket is closed before the package is installed, so each trace is checked on its
        // own.
        ServerSocket(27042, 1, InetAddress.getByName("127.0.0.1")).use { assertTrue(scanKills()) }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.gameguardian" })
        assertTrue(scanKills())
    }
}

/** The app's host: mvn -B test -Dtest=StartApp [-Dnet=off] */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        network(System.getProperty("net") != "off")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var shown = ""
        var since = System.currentTimeMillis()
        // Runs until five seconds pass without the printed screen summary changing; each change
        // restarts the clock.
        while (System.currentTimeMillis() - since < 5000) {
            idleUntil(50) { false }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let(::shadowOf)
            val screen = "status: ${splash.statusText.text}; dialog: ${dialog?.title} | ${dialog?.message}" +
                "; killed: ${ShadowProcess.wasKilled(android.os.Process.myPid())}"
            if (screen != shown) println(screen).also { shown = screen; since = System.currentTimeMillis() }
            // An intent with a component is started as MainActivity; the APK view intent has none
            // and is only printed.
            shadowOf(splash).nextStartedActivity?.let {
                println("started: $it")
                if (it.component != null) Robolectric.buildActivity(MainActivity::class.java, it).setup()
            }
        }
    }
}

fun network(on: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    // Off means no active network at all; on gives the current network the internet capability.
    if (!on) return shadowOf(cm).setActiveNetworkInfo(null)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun idleUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        // The sleep gives background threads such as HTTP calls time to finish between looper
        // passes; the loop always runs at least once, even with ms 0.
        Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
    return false
}
