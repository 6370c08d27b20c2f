package com.lanritec.mobileclient

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.configuration.ContainerConfiguration
import com.lanritec.mobileclient.sdk.oidc.task.AuthTokenManager
import com.lanritec.mobileclient.sdk.observers.AppPluginsProvider
import androidx.lifecycle.ProcessLifecycleOwner
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.PlatformServer
import splitties.init.appCtx
import java.nio.file.Paths

/**
 * Base of the app's tests: the app runs under Robolectric as on a phone ([AppTestRunner]) and talks to the
 * stand-in server on a free loopback port, handed to it through the configuration.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [PageWebViewShadow::class])
abstract class AppTest {
    lateinit var server: PlatformServer

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, so tests cannot clash on a fixed one; baseUrl
        // carries the chosen port.
        server = PlatformServer.start(0, Paths.get("stubs/server/data"))
        // from the resources each time: the configuration is static and a test may have changed it
        ContainerConfigManager.setContainerConfiguration(
            ContainerConfiguration.fromResources(appCtx.resources).copy(serverUrl = server.baseUrl()))
    }

    @After
    fun stopServer() {
        server.stop()
        // the token store is static, as in the app's process: one test's sign-in must not carry over to the next
        AuthTokenManager.INSTANCE.clear()
        // the process lifecycle is static too: the next test's start adds the app plugins again (their onCreate runs)
        if (AppPluginsProvider.isDefaultSet) AppPluginsProvider.default.appPlugins.forEach(ProcessLifecycleOwner.get().lifecycle::removeObserver)
    }

    /** The server ends the signed-in session: its refresh token (and that token's access token) is revoked. */
    fun endSession() {
        // Needs a signed-in session: either !! throws when no token or no refresh token is stored.
        val revoke = FormBody.Builder().add("token", AuthTokenManager.INSTANCE.oidcToken!!.refreshToken!!).add("client_id", "mobile-client").build()
        // The path is appended without a slash, so this relies on baseUrl ending with one.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "oauth2/v1/revoke").post(revoke).build()).execute().close()
    }

    /** Runs what the main thread has queued. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The phone's part: the network the work waits for is reported up (validated) to those listening. */
    fun networkUp() {
        val connectivity = appCtx.getSystemService(ConnectivityManager::class.java)
        // Throws unless Robolectric already reports an active network.
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Set on the manager first, so a later capabilities query agrees with what the callbacks
        // were told.
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // Callbacks are invoked directly on the test thread. Only those registered at this moment
        // hear the change.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }
}
