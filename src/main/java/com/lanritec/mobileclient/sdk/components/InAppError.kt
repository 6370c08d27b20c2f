/*
 * Describes an error overlay and shows it inside a given root view. `show` inflates a dimming
 * background and an error card, fills in the message, button label and optional icon, and adds
 * both to the root. Tapping the button runs `action` and then, if `dismissErrorCondition` allows,
 * removes the card immediately and the background 150 ms later. Tag lookup keeps a second overlay
 * from stacking on one already shown.
 */
package com.lanritec.mobileclient.sdk.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.lanritec.mobileclient.sdk.R
import com.lanritec.mobileclient.sdk.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@VisibleForTesting
data class InAppError(
    val icon: Icon? = null,
    val message: String,
    val buttonLabel: String,
    val cause: Throwable? = null,
    val dismissErrorCondition: () -> Boolean = { true },
    val action: () -> Unit = {},
) {
    // Each instance owns a main-thread scope, used only for the delayed background removal.
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun show(context: Context, root: ViewGroup) {
        // Only the card carries the "InAppError" tag, so this check looks at the card and not at a
        // background left behind.
        if (root.findViewWithTag<View>("InAppError") != null) {
            Logger.warning(
                tag = tag,
                msg = "Not showing error, because there is one already presented",
            )
            return
        }

        val inflater = LayoutInflater.from(context)

        // Inflated with attachToRoot false, so nothing appears until the explicit `addView` calls
        // below.
        val errorView = inflater.inflate(R.layout.in_app_error, root, false)!!
        val errorBackgroundView =
            inflater.inflate(R.layout.in_app_error_background, root, false)!!
                .also { it.tag = "InAppErrorBackground" }

        errorView.tag = "InAppError"
        val errorMessageView = errorView.findViewById<TextView>(R.id.error_message)
        errorMessageView.text = message

        val button = errorView.findViewById<Button>(R.id.error_button)
        button.setOnClickListener {
            action.invoke()

            // With the default condition, one tap closes the overlay. If the condition returns
            // false, the overlay stays and `action` runs again on each tap.
            if (dismissErrorCondition.invoke()) {
                root.removeView(errorView)
                scope.launch {
                    // The background goes a moment after the error view
                    delay(150)
                    root.removeView(errorBackgroundView)
                }
            }
        }
        button.text = buttonLabel

        // A null icon keeps whatever image the layout defines.
        icon?.let {
            val drawable = ContextCompat.getDrawable(
                context,
                it.resourceId,
            )
            errorView.findViewById<ImageView>(R.id.error_icon).setImageDrawable(drawable)
        }

        // The background is added first, so the card is drawn on top of it.
        root.addView(errorBackgroundView)
        root.addView(errorView)
    }

    enum class Icon(val resourceId: Int) {
        ERROR(R.drawable.ic_error),
        MISSING_RESOURCES(R.drawable.ic_missing_resources),
        NO_ACCESS(R.drawable.ic_no_access),
        NO_CONNECTION(R.drawable.ic_no_connection),
    }

    companion object {
        private const val tag = "InAppError"
    }
}
