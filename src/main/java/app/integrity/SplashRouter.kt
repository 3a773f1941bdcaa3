package app.integrity

import org.astutetech.prvserver.SplashActivity

/** runs the splash activity's suspending setup step */
class SplashRouter(private val activity: SplashActivity) {
    suspend fun route() = activity.awaitSetup()
}
