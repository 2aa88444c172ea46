package com.garsavik.android.standin

import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stand-in for the update host that OtaUpdateManager asks: serves the manifest at
 * /android/updates/latest.json offering [versionCode] / [versionName], and the APK it names
 * ([apk], with its SHA-256 in the manifest). The installed build has versionCode 0 (the manifest
 * names none), so the default offers the same build; set a higher versionCode to offer an update.
 */
class UpdateHost(@Volatile var versionCode: Int = 0, @Volatile var versionName: String = "0") {
    @Volatile var apk: ByteArray = "stand-in APK".toByteArray()

    private val server = MockWebServer()

    /** "METHOD path" of every request served, in order. */
    val served: MutableList<String> = CopyOnWriteArrayList()

    /** Starts on 127.0.0.1, a free port; returns the base URL. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                served += "${request.method} $path"
                val apkPath = "/android/updates/garsavik-$versionCode.apk"
                return when (path) {
                    "/android/updates/latest.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(buildJsonObject {
                        put("versionCode", versionCode)
                        put("versionName", versionName)
                        put("apkUrl", server.url(apkPath).toString())
                        put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
                    }.toString())
                    apkPath -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString().trimEnd('/')
    }

    fun shutdown() = server.shutdown()
}
