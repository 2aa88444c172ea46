package com.garsavik.android

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.garsavik.android.data.AppDatabase
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.BabbelAnonymousAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** Finds the first view of the given type below [view]. */
fun <T : View> findView(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) findView(view.getChildAt(i), type)?.let { return it }
    return null
}

/** The launcher intent, as the home screen opens the app. */
fun launcherIntent(): Intent =
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.garsavik.android", MainActivity::class.java.name)

/** Runs the main looper until [done] holds (work on other threads, such as network calls, gets time to finish). */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Makes the active network one with internet, so NetworkMonitor is online (Robolectric's default network lacks the capability). */
fun connectToInternet(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** FileProvider keeps its paths for the process, and each test's app has a data directory of its own. */
fun forgetFileProviderPaths() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

/** Online, with an empty chat cache: Room's database, like FileProvider's paths, lives as long as the test JVM. */
fun freshDevice(context: Context) {
    connectToInternet(context)
    runBlocking(Dispatchers.IO) { AppDatabase.getInstance(context).clearAllTables() }
    forgetFileProviderPaths()
}

/** The auth and anonymous DataStores live as long as the test JVM: every test starts signed out, with no anonymous session. */
internal fun signedOutAtStart() = runBlocking {
    val app = RuntimeEnvironment.getApplication()
    BabbelAnonymousAuth.configure(app)
    BabbelAnonymousAuth.clear()
    AuthManager(app).apply { isLoading.first { !it } }.signOut()
}
