package com.lanritec.mobileclient

import android.os.Looper
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import server.PlatformServer
import java.nio.file.Paths

/**
 * Base of the app's tests: the app runs under Robolectric as on a phone ([AppTestRunner]) and talks to the
 * stand-in server on a free loopback port, handed to it through the configuration.
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    lateinit var server: PlatformServer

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
