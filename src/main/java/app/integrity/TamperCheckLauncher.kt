package app.integrity

import kotlinx.coroutines.withContext
import org.astutetech.prvserver.MainActivity
import kotlinx.coroutines.Dispatchers

/** runs the tamper scan (ps output, local port 27042, GameGuardian traces) in a context switch */
class TamperCheckLauncher(private val activity: MainActivity) {
    suspend fun launch() = withContext(Dispatchers.IO) {
        TamperScanner(activity).scan()
    }
}
