package app.integrity

import org.astutetech.prvserver.SplashActivity

/** runs the splash activity's suspending setup step */
class SplashPauser(private val activity: SplashActivity) {
    suspend fun pause() = activity.awaitSetup()
}
