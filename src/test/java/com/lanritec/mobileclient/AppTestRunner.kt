package com.lanritec.mobileclient

import com.lanritec.mobileclient.sdk.utils.EventBus
import keystore.AndroidKeyStoreProvider
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric's runner doing what the phone does before the application starts: it installs the Android
 * keystore (its stand-in) and creates the content providers of the manifest, in their init order, in a new process.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // Called through the sandbox class loader, because the app's code sees the sandbox copies
        // of classes, not the runner's.
        sandbox.bootstrappedClass<Any>(AndroidKeyStoreProvider::class.java).getMethod("install").invoke(null)
        // a new process per test: androidx.startup runs its initializers again (splitties' appCtx, WorkManager)
        for ((name, fields) in mapOf("androidx.startup.AppInitializer" to listOf("sInstance"),
                "androidx.work.impl.WorkManagerImpl" to listOf("sDefaultInstance", "sDelegatedInstance")))
            // Nulling these statics makes the next initialisation build them again instead of
            // reusing the previous test's instances.
            for (field in fields) sandbox.bootstrappedClass<Any>(Class.forName(name)).getDeclaredField(field)
                .apply { isAccessible = true }.set(null, null)
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // Invoked by name via reflection. true makes Robolectric create the manifest's content
        // providers.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        sandbox.bootstrappedClass<Any>(com.lanritec.mobileclient.clientstore.ClientStoreProcess::class.java).getMethod("reset").invoke(null)
        // and the app's event bus starts empty: a previous test's activities and observers get none of this test's events
        for (field in listOf("subscribers", "stickyEvents")) (sandbox.bootstrappedClass<Any>(EventBus::class.java)
            .getDeclaredField(field).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Runs last, after all statics are cleared, so the application starts against fresh state.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
