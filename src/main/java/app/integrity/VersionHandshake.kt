/*
 * Performs the splash screen's version check. It confirms an internet-capable network, fetches a
 * Base64 IV through prefetch, encrypts a short device description with AES/CBC under
 * SplashActivity.keyBytes and posts it through checkVersion. The reply's payload is decrypted with
 * the same key and IV, and its boolean u chooses between a blocking update dialog and opening
 * MainActivity. Network calls switch to Dispatchers.IO while views and dialogs are touched in the
 * caller's context, so handshake has to run on the main thread. Any exception in the exchange ends
 * in a retry dialog instead of escaping.
 */
package app.integrity

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.withContext
import org.astutetech.prvserver.MainActivity
import org.astutetech.prvserver.SplashActivity
import kotlinx.coroutines.Dispatchers

/** runs the encrypted version/handshake against the server prefetch endpoint */
class VersionHandshake(private val activity: SplashActivity) {
    suspend fun handshake() {
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork
        val caps = if (net != null) cm.getNetworkCapabilities(net) else null
        // A network counts only if it exists and reports the internet capability; a null network
        // or null capabilities both give false.
        val hasNet = net != null && caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        // Without a network no request is made, and the retry dialog is the only way forward.
        if (!hasNet) {
            SplashActivity.showRetryDialog(activity, "No Internet", "Please enable Wi-Fi or mobile data.")
            return
        }

        activity.statusText.text = "Checking version…"
        activity.progress.isIndeterminate = true

        try {
            val client = okhttp3.OkHttpClient()

            // Step 1 — get the IV from the prefetch response
            val prefetchRes = withContext(Dispatchers.IO) { prefetch(client) }
            // A null prefetch result is turned into an exception so it reaches the same retry
            // dialog as every other failure.
            if (prefetchRes == null) throw Exception("No prefetch response")

            // Decode the IV from the prefetch response
            val iv = android.util.Base64.decode(prefetchRes, android.util.Base64.DEFAULT)

            // Step 2 — build version payload: { "vc": 1, "av": "...", "dv": "..." }
            val payload = org.json.JSONObject()
            payload.put("dv", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            payload.put("av", android.os.Build.VERSION.RELEASE)
            payload.put("vc", 1)

            // Step 3 — encrypt
            val keySpec = SecretKeySpec(SplashActivity.keyBytes, "AES")
            // The IV comes straight from the server; AES/CBC needs 16 bytes, otherwise init throws
            // and the catch shows the retry dialog.
            val ivSpec  = IvParameterSpec(iv)
            val cipher  = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            val encrypted = android.util.Base64.encodeToString(cipher.doFinal(payload.toString().toByteArray()), android.util.Base64.NO_WRAP)

            val encryptedRequest = org.json.JSONObject().apply {
                // The IV text is sent back exactly as received, next to the NO_WRAP Base64
                // ciphertext.
                put("iv", prefetchRes)
                put("payload", encrypted)
            }.toString()

            // Step 4 — send
            val response = withContext(Dispatchers.IO) { checkVersion(client, encryptedRequest) }
            // Any status outside 200..299, for example 404 or 500, becomes an exception carrying
            // that code.
            if (response.code !in 200..299) throw Exception("Server error ${response.code}")

            // The !! throws if the response has no body, and that failure is caught below as well.
            val body = response.body!!.string()

            // Decrypt response payload
            val envelope = org.json.JSONObject(body)
            val encResponse = envelope.getString("payload")
            val decipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The reply is decrypted with the request's key and IV, so the server's payload must
            // use that same pair; a mismatch normally fails the padding check and lands in the
            // catch.
            decipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            val json = String(decipher.doFinal(android.util.Base64.decode(encResponse, android.util.Base64.DEFAULT)))
            val obj = org.json.JSONObject(json)
            // getBoolean throws if u is missing or not a boolean, which again ends in the retry
            // dialog.
            val update = obj.getBoolean("u")

            // The update dialog cannot be cancelled; its only button calls
            // SplashActivity.downloadApk, and the splash activity stays open.
            if (update) {
                AlertDialog.Builder(activity)
                    .setTitle("Update required")
                    .setMessage("A newer version is available.")
                    .setCancelable(false)
                    .setPositiveButton("Download") { _, _ -> SplashActivity.downloadApk(activity) }
                    .show()
            } else {
                // With no update needed, MainActivity starts with a slide transition and the
                // splash activity finishes, so Back does not return to it.
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                activity.finish()
            }
        } catch (e: Exception) {
            // localizedMessage can be null, in which case a generic text is shown instead.
            SplashActivity.showRetryDialog(activity, "Handshake Failed", e.localizedMessage ?: "Unknown error")
        }
    }
}
