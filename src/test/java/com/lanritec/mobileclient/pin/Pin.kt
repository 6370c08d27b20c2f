package com.lanritec.mobileclient.pin

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.pin.PinMode
import com.lanritec.mobileclient.web.WebMainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The PIN screen as the user meets it (use from an AppTest). */
object Pin {
    /**
     * Index i holds the key for digit i, so enter can use `it - '0'` as the index.
     */
    private val keys = intArrayOf(R.id.pinKey0, R.id.pinKey1, R.id.pinKey2, R.id.pinKey3, R.id.pinKey4,
        R.id.pinKey5, R.id.pinKey6, R.id.pinKey7, R.id.pinKey8, R.id.pinKey9)

    /** Hands the app a configuration with this PIN mode, length and timeouts (seconds). */
    fun use(mode: PinMode, length: Int = 4, inactivityTimeout: Int = 0, loginTimeout: Int = 0) {
        // Only the authentication fields change. The rest of the current configuration is copied
        // over unchanged.
        val config = ContainerConfigManager.getContainerConfiguration()
        ContainerConfigManager.setContainerConfiguration(config.copy(authentication = config.authentication.copy(
            pinMode = mode, pinLength = length, inactivityTimeout = inactivityTimeout, loginTimeout = loginTimeout)))
    }

    /** The PIN screen over [activity], or null once unlocked. */
    fun fragment(activity: FragmentActivity): Fragment? =
        activity.supportFragmentManager.also { Login.idle() }.findFragmentByTag("pinFragment")

    /**
     * The PIN screen's title text. It is empty when the screen asks for an existing PIN.
     */
    fun title(activity: FragmentActivity): String = activity.findViewById<TextView>(R.id.pinTitle).text.toString()

    fun dots(activity: FragmentActivity): LinearLayout = activity.findViewById(R.id.pinDotsLayout)

    /** Taps the digits of [pin]. */
    fun enter(activity: FragmentActivity, pin: String) {
        // Only the characters 0-9 are valid. Any other character gives an index outside 0..9 and
        // throws.
        pin.forEach { activity.findViewById<View>(keys[it - '0']).performClick() }
    }

    /** Lets a shake of the dots run to its end. */
    fun settle() = shadowOf(RuntimeEnvironment.getApplication().mainLooper).idleFor(Duration.ofSeconds(1))

    /** Opens the main activity as the login screen does when it asks for the PIN (without signing in first). */
    internal fun openMain(): WebMainActivity = Robolectric.buildActivity(WebMainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebMainActivity::class.java).putExtra("showPin", true)).setup().get()
        .also { Login.idle() }

    /** Opens the app again from the launcher while signed in: returns the main activity it opens. */
    internal fun returnToApp(): WebMainActivity {
        // Other activities may start before the main one. Started intents are drained until one
        // for WebMainActivity appears.
        Login.launch()
        val intent = Login.await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf {
            it.component?.className == WebMainActivity::class.java.name } }
        // Idles after setup so the PIN screen's fragment transaction has run before callers look
        // for it.
        return Robolectric.buildActivity(WebMainActivity::class.java, intent).setup().get().also { Login.idle() }
    }
}
