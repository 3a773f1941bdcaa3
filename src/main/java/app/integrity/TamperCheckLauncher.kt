package app.integrity

import kotlinx.coroutines.withContext
import org.astutetech.prvserver.MainActivity
import x4.c0_2

/** runs the tamper scan (ps output, local port 27042, GameGuardian traces) in a context switch */
class TamperCheckLauncher(private val activity: MainActivity) {
    suspend fun launch() = withContext(c0_2.b) {
        TamperScanner(activity).scan()
    }
}
