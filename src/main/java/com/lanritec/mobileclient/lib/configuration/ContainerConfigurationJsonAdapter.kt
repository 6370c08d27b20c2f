/*
 * Converts ContainerConfiguration to and from JSON objects with Moshi, passing each field to an
 * adapter taken from the Moshi instance at construction. fromJson matches keys against one options
 * table, collects values in locals, and records in an int bitmask which parameters with defaults
 * were present. When all of them were present it calls the ordinary constructor; otherwise it
 * calls Kotlin's default-arguments constructor, found by reflection and cached. toJson writes the
 * fields back under the same keys, storing serverUrl under applicationURL.
 */
package com.lanritec.mobileclient.lib.configuration

import com.lanritec.mobileclient.sdk.utils.Version
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "DEPRECATION")
class ContainerConfigurationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ContainerConfiguration>() {
  /**
   * The position in this list is what selectName returns, so the when branches in fromJson depend
   * on this exact order; applicationURL is the JSON key for the serverUrl property.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("accessGroup",
      "applicationAlias", "bundledAccessGroup", "channelId", "constellation", "portal",
      "applicationURL", "targetServerVersion", "tenantHash", "authentication", "components",
      "layout", "offline")

  /**
   * Shared by all five non-null String fields; its fromJson yields null on a JSON null, which each
   * caller turns into an error.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "accessGroup")

  /**
   * Used for applicationAlias and tenantHash, where a JSON null is kept as null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "applicationAlias")

  /**
   * A JSON null read through this adapter gives null, which fromJson rejects for constellation.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "constellation")

  private val versionAdapter: JsonAdapter<Version?> = moshi.adapter(Version::class.java,
      emptySet(), "targetServerVersion")

  private val authenticationAdapter: JsonAdapter<AuthenticationConfiguration> =
      moshi.adapter(AuthenticationConfiguration::class.java, emptySet(), "authentication")

  private val componentsAdapter: JsonAdapter<ComponentsConfiguration> =
      moshi.adapter(ComponentsConfiguration::class.java, emptySet(), "components")

  private val layoutAdapter: JsonAdapter<LayoutConfiguration> =
      moshi.adapter(LayoutConfiguration::class.java, emptySet(), "layout")

  private val offlineAdapter: JsonAdapter<OfflineConfiguration> =
      moshi.adapter(OfflineConfiguration::class.java, emptySet(), "offline")

  /**
   * Set on the first fromJson call that needs the default-arguments constructor; concurrent first
   * calls may each do the lookup before one of them stores it.
   */
  @Volatile
  private var constructorRef: Constructor<ContainerConfiguration>? = null

  override fun fromJson(reader: JsonReader): ContainerConfiguration {
    // Starts as false rather than null because it goes to a primitive boolean parameter in the
    // reflective call; when the key is absent, bit 4 of the mask stays set.
    var constellation: Boolean? = false
    reader.beginObject()
    // Each cleared bit marks a parameter with a default value that was read from the JSON.
    var mask0 = -1
    var accessGroup: String? = null
    var applicationAlias: String? = null
    var bundledAccessGroup: String? = null
    var channelId: String? = null
    var portal: String? = null
    var applicationURL: String? = null
    var targetServerVersion: Version? = null
    var tenantHash: String? = null
    var authentication: AuthenticationConfiguration? = null
    var components: ComponentsConfiguration? = null
    var layout: LayoutConfiguration? = null
    var offline: OfflineConfiguration? = null
    while (reader.hasNext()) {
      // A duplicate key overwrites the earlier value, and a JSON null for a non-null field throws
      // through Util.unexpectedNull, naming the property and the JSON key.
      when (reader.selectName(options)) {
        0 -> {
          accessGroup = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "accessGroup", "accessGroup", reader)
          // Bit n matches constructor parameter n, so accessGroup, parameter 0, clears bit 0.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // applicationAlias (bit 1), applicationURL (bit 6), targetServerVersion (bit 7) and
        // tenantHash (bit 8) leave their bits set, so they never decide which constructor runs.
        1 -> applicationAlias = nullableStringAdapter.fromJson(reader)
        2 -> {
          bundledAccessGroup = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("bundledAccessGroup", "bundledAccessGroup", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          channelId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("channelId",
              "channelId", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          constellation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "constellation", "constellation", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          portal = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("portal",
              "portal", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        // The error names serverUrl as the property and applicationURL as the JSON key.
        6 -> applicationURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "serverUrl", "applicationURL", reader)
        7 -> targetServerVersion = versionAdapter.fromJson(reader)
        8 -> tenantHash = nullableStringAdapter.fromJson(reader)
        9 -> {
          authentication = authenticationAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("authentication", "authentication", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          components = componentsAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "components", "components", reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          layout = layoutAdapter.fromJson(reader) ?: throw Util.unexpectedNull("layout",
              "layout", reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          offline = offlineAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offline",
              "offline", reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing bits 0, 2–5 and 9–12 from -1 leaves bits 1, 6, 7, 8 and 13–31 set, which is
    // 0xffffe1c2. For example, JSON that lacks only offline leaves bit 12 set, giving 0xfffff1c2,
    // so the reflective path runs.
    if (mask0 == 0xffffe1c2.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ContainerConfiguration(
          accessGroup = accessGroup as String,
          applicationAlias = applicationAlias,
          bundledAccessGroup = bundledAccessGroup as String,
          channelId = channelId as String,
          constellation = constellation as Boolean,
          portal = portal as String,
          serverUrl = applicationURL ?: throw Util.missingProperty("serverUrl", "applicationURL",
              reader),
          targetServerVersion = targetServerVersion,
          tenantHash = tenantHash,
          authentication = authentication as AuthenticationConfiguration,
          components = components as ComponentsConfiguration,
          layout = layout as LayoutConfiguration,
          offline = offline as OfflineConfiguration
      )
    } else {
      // Some defaults are missing, use the synthetic constructor with the mask
      val localConstructor: Constructor<ContainerConfiguration> = this.constructorRef
          ?: ContainerConfiguration::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, String::class.java,
              Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
              Version::class.java, String::class.java, AuthenticationConfiguration::class.java,
              ComponentsConfiguration::class.java, LayoutConfiguration::class.java,
              OfflineConfiguration::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // A missing applicationURL still throws before this call. The default-arguments constructor
      // applies the declared default for each absent field whose mask bit is set.
      return localConstructor.newInstance(
          accessGroup,
          applicationAlias,
          bundledAccessGroup,
          channelId,
          constellation,
          portal,
          applicationURL ?: throw Util.missingProperty("serverUrl", "applicationURL", reader),
          targetServerVersion,
          tenantHash,
          authentication,
          components,
          layout,
          offline,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * Writes all 13 keys in options order, using applicationURL for serverUrl so fromJson can read
   * the output back; whether keys with null values appear depends on the writer's serializeNulls
   * setting.
   */
  override fun toJson(writer: JsonWriter, value_: ContainerConfiguration?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("accessGroup")
    stringAdapter.toJson(writer, value_.accessGroup)
    writer.name("applicationAlias")
    nullableStringAdapter.toJson(writer, value_.applicationAlias)
    writer.name("bundledAccessGroup")
    stringAdapter.toJson(writer, value_.bundledAccessGroup)
    writer.name("channelId")
    stringAdapter.toJson(writer, value_.channelId)
    writer.name("constellation")
    booleanAdapter.toJson(writer, value_.constellation)
    writer.name("portal")
    stringAdapter.toJson(writer, value_.portal)
    writer.name("applicationURL")
    stringAdapter.toJson(writer, value_.serverUrl)
    writer.name("targetServerVersion")
    versionAdapter.toJson(writer, value_.targetServerVersion)
    writer.name("tenantHash")
    nullableStringAdapter.toJson(writer, value_.tenantHash)
    writer.name("authentication")
    authenticationAdapter.toJson(writer, value_.authentication)
    writer.name("components")
    componentsAdapter.toJson(writer, value_.components)
    writer.name("layout")
    layoutAdapter.toJson(writer, value_.layout)
    writer.name("offline")
    offlineAdapter.toJson(writer, value_.offline)
    writer.endObject()
  }

  /**
   * 44 is the exact length of the result: 21 for the prefix, 22 for the type name and 1 for the
   * closing parenthesis.
   */
  override fun toString(): String {
    return buildString(44) {
      append("GeneratedJsonAdapter(").append("ContainerConfiguration").append(')')
    }
  }
}
