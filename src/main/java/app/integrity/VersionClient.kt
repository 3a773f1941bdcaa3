package app.integrity

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** the version server's address */
var serverUrl = "http://127.0.0.1:8080"

/** the prefetch answer (the Base64 IV) on a 2xx, else null */
fun prefetch(client: OkHttpClient) =
    client.newCall(Request.Builder().url("$serverUrl/prefetch").build()).execute()
        .use { if (it.isSuccessful) it.body!!.string() else null }

fun checkVersion(client: OkHttpClient, request: String) =
    client.newCall(Request.Builder().url("$serverUrl/check")
        .post(request.toRequestBody("application/json".toMediaType())).build()).execute()
