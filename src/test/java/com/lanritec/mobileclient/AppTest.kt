package com.lanritec.mobileclient

import android.os.Looper
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.PlatformServer
import java.nio.file.Paths

/**
 * Base of the app's tests: the app runs under Robolectric as on a phone, with the Android keystore's stand-in
 * installed, and talks to the stand-in server on a free loopback port, handed to it through the configuration.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: PlatformServer

    companion object {
        @BeforeClass
        @JvmStatic
        fun platform() = AndroidKeyStoreProvider.install()
    }

    @Before
    fun startServer() {
        server = PlatformServer.start(0, Paths.get("stubs/server/data"))
        ContainerConfigManager.setContainerConfiguration(
            ContainerConfigManager.getContainerConfiguration().copy(serverUrl = server.baseUrl()))
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs what the main thread has queued. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
