/*
 * Runs a fixed sequence of environment checks on the calling thread and ends the app's own process
 * as soon as one matches, so each later check runs only when every earlier one found nothing. It
 * reads the ps listing, probes a local port, asks MainActivity.mapsContains about two markers,
 * queries the package manager for one package and tests two file paths. If nothing matches, scan
 * simply returns.
 */
package app.integrity

import org.astutetech.prvserver.MainActivity

class TamperScanner(private val activity: MainActivity) {

    /**
     * The exec, socket connect and file checks all block, which is why TamperCheckLauncher runs
     * scan on Dispatchers.IO.
     */
    fun scan() {
        // ── [1] Process name scan via ps ─────────────────────────────────────
        val processFound = Runtime.getRuntime().exec("ps").inputStream
            .bufferedReader()
            .readLines()
            .any { line -> line.contains("frida") }

        // killProcess ends this process; the return only matters if the call comes back before the
        // process is gone.
        if (processFound) {
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        // ── [2] Port check: listener on 127.0.0.1:27042 ──────────────────────
        try {
            // A successful connect means something accepts on that port, and the socket is closed
            // at once. A refused connect throws IOException, which the catch treats as a pass.
            java.net.Socket("127.0.0.1", 27042).close()
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        } catch (e: java.io.IOException) {
            // nothing listening; continue with the remaining checks
        }

        // ── [3] frida / gadget markers ───────────────────────────────────────
        if (MainActivity.mapsContains("frida") || MainActivity.mapsContains("gadget")) {
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        // ── [4] GameGuardian package ──────────────────────────────────────────
        val ggPackages = listOf("com.gameguardian")
        for (pkg in ggPackages) {
            // getPackageInfo throws when the package is not installed, so runCatching turns
            // presence into isSuccess true and absence into false.
            val installed = runCatching {
                activity.packageManager.getPackageInfo(pkg, 0)
            }.isSuccess
            if (installed) {
                android.os.Process.killProcess(android.os.Process.myPid())
                return
            }
        }

        // ── [5] GameGuardian path leftovers ──────────────────────────────────
        val ggPaths = listOf(
            "/sdcard/GameGuardian",
            "/data/data/com.gameguardian"
        )
        for (path in ggPaths) {
            if (java.io.File(path).exists()) {
                android.os.Process.killProcess(android.os.Process.myPid())
                return
            }
        }
    }
}
