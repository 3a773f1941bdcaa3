package app.integrity

import org.astutetech.prvserver.SplashActivity

/** runs the splash activity's suspending setup step */
class SplashWaiter(private val activity: SplashActivity) {
    suspend fun await() = activity.awaitSetup()
}
