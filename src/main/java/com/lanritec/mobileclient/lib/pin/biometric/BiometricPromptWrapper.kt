/*
 * Runs a strong-biometric prompt bound to a newly generated Android Keystore key. show first
 * requires an AppCompatActivity. It then builds a CryptoObject by chaining keystore, key
 * generator, key and cipher creation, where each step returns null on failure and the prompt is
 * silently skipped. A show call that gets past these checks stores its callback in one shared
 * field, which callbackForwarder reads, replacing the target of any earlier prompt. The prompt is
 * created in a coroutine scope on the main dispatcher, and that scope is cancelled when the
 * activity is destroyed.
 */
package com.lanritec.mobileclient.lib.pin.biometric

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.lib.StringRes
import com.lanritec.mobileclient.sdk.log.Logger
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object BiometricPromptWrapper {

	/**
	 * Set in show just before the prompt is created, so the forwarder only runs after it is
	 * initialized.
	 */
	private lateinit var callback: BiometricPrompt.AuthenticationCallback

	// Forwards prompt events to the callback passed to the latest show() call
	private val callbackForwarder = object : BiometricPrompt.AuthenticationCallback() {

		override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
			callback.onAuthenticationError(errorCode, errString)
		}

		override fun onAuthenticationFailed() {
			callback.onAuthenticationFailed()
		}

		override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
			callback.onAuthenticationSucceeded(result)
		}
	}

	private fun buildPromptInfo(context: Context): BiometricPrompt.PromptInfo {

		// With only BIOMETRIC_STRONG allowed, the builder requires a negative button text, which
		// is supplied here; the authenticator matches the one checked in canUseBiometricUnlock.
		val promptInfo = BiometricPrompt.PromptInfo.Builder()
				.setTitle(context.getString(StringRes.biometric_prompt_title))
				.setNegativeButtonText(context.getString(StringRes.device_lock_description))
				.setSubtitle(context.getString(StringRes.biometric_prompt_subtitle))
				.setAllowedAuthenticators(BIOMETRIC_STRONG)
				.build()

		return promptInfo
	}

	private fun createBiometricKey(keyStore: KeyStore, keyGenerator: KeyGenerator): SecretKey? {

		var key: SecretKey? = null

		try {
			// The Android keystore must be loaded, with a null parameter, before use; load errors
			// are caught below like generation errors.
			keyStore.load(null)

			// Every call generates a new key under this same alias.
			val keyGenParamsBuilder: KeyGenParameterSpec.Builder = KeyGenParameterSpec.Builder(
					"PINControllerBiometrics",
					KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)

			keyGenParamsBuilder.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
			// The key can be used only after the user authenticates, and the prompt's CryptoObject
			// carries that authentication.
			keyGenParamsBuilder.setUserAuthenticationRequired(true)
			keyGenParamsBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// From API 24 on, enrolling a new biometric makes the key unusable; older versions
				// skip this setting.
				keyGenParamsBuilder.setInvalidatedByBiometricEnrollment(true)
			}

			keyGenerator.init(keyGenParamsBuilder.build())
			key = keyGenerator.generateKey()

		} catch (e: Exception) {
			Logger.debug("BiometricPromptWrapper", "Error while generating key " + e.localizedMessage)
		}

		return key
	}

	private fun inScopeOf(activity: AppCompatActivity): CoroutineScope {
		val coroutineScope = object : CoroutineScope, DefaultLifecycleObserver {

			private val job = Job()
			// The main dispatcher is combined with this scope's own Job, so cancelling the job on
			// destroy stops a launch that has not yet run.
			override val coroutineContext: CoroutineContext = Dispatchers.Main + job

			override fun onDestroy(owner: LifecycleOwner) {
				job.cancel()
				// Removes itself so the destroyed activity's lifecycle no longer holds the scope.
				owner.lifecycle.removeObserver(this)
			}
		}

		activity.lifecycle.addObserver(coroutineScope)

		return coroutineScope
	}

	private fun createCipher(key: Key): Cipher? {

		var cipher: Cipher? = null
		try {
			// The transformation must match the key's CBC mode and PKCS7 padding; any exception in
			// getInstance or init yields null.
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
			cipher.init(Cipher.ENCRYPT_MODE, key)
		} catch (e: Exception) {
			Logger.debug("BiometricPromptWrapper", "Error while obtaining key " + e.localizedMessage)
			cipher = null
		}

		return cipher
	}

	/**
	 * A null from any step ends the chain, so every failure makes show return without a prompt.
	 */
	private fun createCryptoObject(): BiometricPrompt.CryptoObject? {

		var cryptoObject: BiometricPrompt.CryptoObject? = null
		val keyStore = createKeyStore()

		if (keyStore == null) {
			return null
		}

		val keyGenerator = createKeyGenerator()

		if (keyGenerator == null) {
			return null
		}

		val key = createBiometricKey(keyStore, keyGenerator)

		if (key == null) {
			return null
		}

		val cipher = createCipher(key)

		if (cipher != null) {
			cryptoObject = BiometricPrompt.CryptoObject(cipher)
		}

		return cryptoObject
	}

	private fun createKeyGenerator(): KeyGenerator? {
		return try {
			// The "AndroidKeyStore" provider generates the key inside the device keystore.
			KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
		} catch (e: Exception) {
			Logger.error("BiometricPromptWrapper", "Failed to get an instance of KeyGenerator", e)
			null
		}
	}

	private fun createKeyStore(): KeyStore? {
		return try {
			KeyStore.getInstance("AndroidKeyStore")
		} catch (e: KeyStoreException) {
			Logger.error("BiometricPromptWrapper", "Failed to get an instance of KeyStore", e)
			null
		}
	}

	@Suppress("DEPRECATION")
    fun canUseBiometricUnlock(context: Context?): Boolean {

        // A null context, such as from a detached fragment, counts as no biometrics.
        if (context == null) {
            return false
        }

        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager

        if (keyguardManager == null) {
            return false
        }

        // Needs both a secure lock screen and an enrolled strong biometric; any other
        // canAuthenticate status counts as unavailable.
        return keyguardManager.isKeyguardSecure
            && BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }

    @Suppress("DEPRECATION")
    fun show(context: Context?, callback: BiometricPrompt.AuthenticationCallback) {

        // A plain Context, or an activity that is not an AppCompatActivity, gets no prompt and no
        // callback.
        if (context !is AppCompatActivity) {
            return
        }

        val cryptoObject = createCryptoObject()

        if (cryptoObject == null) {
            return
        }

        val promptInfo = buildPromptInfo(context)
        this.callback = callback

        // The scope is tied to this activity's lifecycle, so a prompt not yet created when the
        // activity is destroyed is never shown.
        inScopeOf(context).launch {

            val biometricPrompt = BiometricPrompt(
                    context,
                    Executor { Handler(context.mainLooper).post(it) },
                    callbackForwarder)

            biometricPrompt.authenticate(promptInfo, cryptoObject)
        }
    }
}
