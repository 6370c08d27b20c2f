/*
 * Reads and writes AuthenticationConfiguration as a JSON object with seven keys. fromJson matches
 * each key against options, decodes it with the adapter for its type and clears that field's bit
 * in mask0. Unknown keys are skipped, and a repeated key keeps its last value. The object is built
 * directly if all seven keys were seen; otherwise it goes through the cached default-arguments
 * constructor so missing fields take the class defaults. toJson writes every key in a fixed order.
 */
package com.lanritec.mobileclient.lib.configuration

import com.lanritec.mobileclient.lib.pin.PinMode
import com.lanritec.mobileclient.sdk.oidc.OidcConfig
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AuthenticationConfigurationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AuthenticationConfiguration>() {
  /**
   * The position of each name is the index selectName returns, so the when branches below depend
   * on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("anonymousAccess", "pinMode",
      "pinLength", "loginTimeout", "inactivityTimeout", "OIDCConfiguration", "oauth2")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "anonymousAccess")

  private val pinModeAdapter: JsonAdapter<PinMode> = moshi.adapter(PinMode::class.java, emptySet(),
      "pinMode")

  /**
   * Shared by pinLength, loginTimeout and inactivityTimeout; a JSON null for any of them ends in
   * an exception, not a default.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "pinLength")

  /**
   * Shared by the OIDCConfiguration and oauth2 keys; unlike the other fields, a null result is
   * accepted.
   */
  private val oidcConfigAdapter: JsonAdapter<OidcConfig> = moshi.adapter(OidcConfig::class.java,
      emptySet(), "oidcConfiguration")

  @Volatile
  private var constructorRef: Constructor<AuthenticationConfiguration>? = null

  public override fun fromJson(reader: JsonReader): AuthenticationConfiguration {
    // Bits 0 to 6 track the seven fields in options order, and a set bit means the field was not
    // read. Example: if only pinMode and pinLength are present, bits 1 and 2 are cleared, giving
    // 0xfffffff9, so the fallback path runs.
    var mask0 = -1
    var anonymousAccess: Boolean = false
    // Nullable because PinMode has no placeholder value; it stays null when the key is absent.
    var pinMode: PinMode? = null
    var pinLength: Int = 0
    var loginTimeout: Int = 0
    var inactivityTimeout: Int = 0
    var oidcConfiguration: OidcConfig? = null
    var oAuth2Configuration: OidcConfig? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          anonymousAccess =
              booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("anonymousAccess",
              "anonymousAccess", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          pinMode = pinModeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pinMode",
              "pinMode", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          pinLength = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pinLength",
              "pinLength", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          loginTimeout = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("loginTimeout",
              "loginTimeout", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          inactivityTimeout = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("inactivityTimeout", "inactivityTimeout", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // An explicit null still clears bit 5, so null is passed on as a read value, which
          // matches the default.
          oidcConfiguration = oidcConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          oAuth2Configuration = oidcConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 is -1 with the seven low bits cleared, meaning every key was read, so pinMode is
    // known to be non-null and the cast succeeds.
    if (mask0 == 0xffffff80.toInt()) {
      return AuthenticationConfiguration(
          anonymousAccess = anonymousAccess,
          pinMode = pinMode as PinMode,
          pinLength = pinLength,
          loginTimeout = loginTimeout,
          inactivityTimeout = inactivityTimeout,
          oidcConfiguration = oidcConfiguration,
          oAuth2Configuration = oAuth2Configuration
      )
    } else {
      val localConstructor: Constructor<AuthenticationConfiguration>? = constructorRef
      val constructorToUse =
          if (localConstructor == null) {
            // Matches the default-arguments constructor: the seven field types, then the mask Int
            // and the marker parameter.
            val newConstructor = AuthenticationConfiguration::class.java.getDeclaredConstructor(Boolean::class.java, PinMode::class.java, Int::class.java, Int::class.java, Int::class.java, OidcConfig::class.java, OidcConfig::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
            constructorRef = newConstructor
            newConstructor
          } else {
            localConstructor
          }
      // When pinMode was absent, the null passed here is ignored because bit 1 is still set, and
      // the constructor substitutes PinMode.none.
      return constructorToUse.newInstance(anonymousAccess, pinMode, pinLength, loginTimeout,
          inactivityTimeout, oidcConfiguration, oAuth2Configuration, mask0, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value: AuthenticationConfiguration?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("anonymousAccess")
    booleanAdapter.toJson(writer, value.anonymousAccess)
    writer.name("pinMode")
    pinModeAdapter.toJson(writer, value.pinMode)
    writer.name("pinLength")
    intAdapter.toJson(writer, value.pinLength)
    writer.name("loginTimeout")
    intAdapter.toJson(writer, value.loginTimeout)
    writer.name("inactivityTimeout")
    intAdapter.toJson(writer, value.inactivityTimeout)
    writer.name("OIDCConfiguration")
    oidcConfigAdapter.toJson(writer, value.oidcConfiguration)
    writer.name("oauth2")
    oidcConfigAdapter.toJson(writer, value.oAuth2Configuration)
    writer.endObject()
  }

  public override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("AuthenticationConfiguration").append(')')
  }
}
