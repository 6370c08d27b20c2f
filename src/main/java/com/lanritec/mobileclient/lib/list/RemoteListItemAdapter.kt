/*
 * Turns one raw list item, given as a JSON map, into a RemoteListItem whose title, item line,
 * status and icon come from the sources the list configuration names. fromJson looks up each field
 * by PropertyPath and passes the title and item fields through formatValue. formatValue parses
 * compact date, time, date-time and numeric strings and renders them with the locale
 * configuration's patterns and separators, or device defaults, using "——" for missing or
 * unparsable values. The single DecimalFormat is reconfigured on numeric calls, so its settings
 * carry over to later calls.
 */
package com.lanritec.mobileclient.lib.list

import android.annotation.SuppressLint
import android.text.format.DateFormat
import com.lanritec.mobileclient.lib.configuration.LocaleConfiguration
import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import splitties.init.appCtx
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal class RemoteListItemAdapter(private val listConfiguration: ListConfiguration, private val localeConfiguration: LocaleConfiguration?) {

  companion object {
    /**
     * Shared by all instances; used only to serialize the raw item map back to a JSON string for
     * RemoteListItem.
     */
    private val mapAdapter = Moshi.Builder().build().adapter<Map<String, Any?>>(Map::class.java)
  }

  /**
   * A non-empty identifier is used whole as the language of a new Locale; otherwise the device
   * default locale applies.
   */
  private val locale: Locale =
    localeConfiguration?.identifier?.takeUnless { it.isNullOrEmpty() }?.let { Locale(it) }
      ?: Locale.getDefault()

  private val dateFormat = DateFormat.getDateFormat(appCtx)
  private val timeFormat = DateFormat.getTimeFormat(appCtx)

  private val decimalFormat = NumberFormat.getInstance(locale) as DecimalFormat

  /**
   * Reads date-times of eight digits, a T, six digits and milliseconds as GMT; the date and time
   * formats below use the device time zone.
   */
  @SuppressLint("SimpleDateFormat")
  private val isoDateTimeFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS").also { it.timeZone = TimeZone.getTimeZone("GMT") }
  @SuppressLint("SimpleDateFormat")
  private val isoDateFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd")
  @SuppressLint("SimpleDateFormat")
  private val isoTimeFormat: SimpleDateFormat = SimpleDateFormat("HHmmss")

  // Formats the raw value at the field's source path according to the field type and the locale configuration
  private fun formatValue(listFieldConfig: ListText, json: Map<String, Any>): String {
    // A missing or non-string value shows as "——"; a field without a type is shown unchanged.
    val rawValue = json[PropertyPath(listFieldConfig.source)] as? String ?: return "——"
    val fieldType = listFieldConfig.type ?: return rawValue
    val localeDateFormat = localeConfiguration?.shortDateFormat?.takeUnless { it.isNullOrEmpty() }
    val localeTimeFormat = localeConfiguration?.shortTimeFormat?.takeUnless { it.isNullOrEmpty() }
    return when (fieldType) {
      "datetime" -> {
        (try { isoDateTimeFormat.parse(rawValue) } catch (e: ParseException) { null })?.let { date ->
          localeConfiguration?.shortDateTimeFormat?.takeUnless { it.isNullOrEmpty() }?.let {
            val formatter = SimpleDateFormat(it, locale)
            formatter.timeZone = TimeZone.getTimeZone(localeConfiguration?.timeZone)
            // These returns leave formatValue directly because let is inline, so the trailing ?:
            // "——" only applies when parsing failed.
            return formatter.format(date)
          }
          return dateFormat.format(date) + " " + timeFormat.format(date)
        } ?: "——"
      }
      "date" -> {
        (try { isoDateFormat.parse(rawValue) } catch (e: ParseException) { null })?.let { date ->
          localeDateFormat?.let {
            return SimpleDateFormat(localeDateFormat, locale).format(date)
          }
          return dateFormat.format(date)
        } ?: "——"
      }
      "timeofday" -> {
        (try { isoTimeFormat.parse(rawValue) } catch (e: ParseException) { null })?.let { date ->
          localeTimeFormat?.let {
            return SimpleDateFormat(it, locale).format(date)
          }
          return timeFormat.format(date)
        } ?: "——"
      }
      "integer" -> {
        // Only the grouping separator is replaced, using its first character; with "'" the value
        // 1234567 prints as 1'234'567.
        localeConfiguration?.groupingSeparator?.takeUnless { it.isNullOrEmpty() }?.let {
          decimalFormat.decimalFormatSymbols =
            DecimalFormatSymbols(locale).also { f -> f.groupingSeparator = it.firstOrNull() ?: '.' }
        }
        // Zero fraction digits rounds the value, so "12.6" prints as 13.
        decimalFormat.maximumFractionDigits = 0
        rawValue.toDoubleOrNull()?.let { decimalFormat.format(it) } ?: "——"
      }
      "decimal" -> {
        // Symbols are replaced only when both a decimal and a grouping separator are configured.
        localeConfiguration?.decimalSeparator?.takeUnless { it.isNullOrEmpty() }?.let { decimal ->
          localeConfiguration?.groupingSeparator?.takeUnless { it.isNullOrEmpty() }?.let {
            decimalFormat.decimalFormatSymbols =
              DecimalFormatSymbols(locale).also { f ->
                f.groupingSeparator = it.firstOrNull() ?: '.'
                f.decimalSeparator = decimal.firstOrNull() ?: ' '
              }

          }
        }
        // With decimal "," and grouping ".", "1234.5" prints as 1.234,5.
        decimalFormat.maximumFractionDigits = Int.MAX_VALUE
        rawValue.toDoubleOrNull()?.let { decimalFormat.format(it) } ?: "——"
      }
      else -> rawValue
    }
  }

  @FromJson
  fun fromJson(data: Any): RemoteListItem {
    @Suppress("UNCHECKED_CAST")
    val json = data as Map<String, Any>
    // Status and icon values are passed through raw, without formatValue.
    val header: String? = listConfiguration.content.status?.let {
      json[
        PropertyPath(it.source)
      ] as? String
    }
    val fab: String? = listConfiguration.content.icon?.let {
      json[
        PropertyPath(it.source)
      ] as? String
    }
    // If no item field holds a string, the whole line is "——"; otherwise every field is formatted
    // and joined with " · ", so one present and one missing field gives "value · ——".
    val actions: String? =
      listConfiguration.content.items?.let { fieldConfigList: List<ListText> ->
        (fieldConfigList
          .fold(ArrayList<String>()) { list, it ->
            (json[PropertyPath(it.source)] as? String)?.let {
              list.add(it)
            }
            list
          })
          .takeIf { it.isEmpty() }
          ?.let { "——" }
          ?: fieldConfigList.joinToString(separator = " · ") { formatValue(it, json) }
      }

    // The last argument is the whole item map serialized back to a JSON string.
    return RemoteListItem(
      formatValue(listConfiguration.content.title, json),
      actions, header, fab, mapAdapter.toJson(json)
    )
  }

  @ToJson
  fun toJson(item: RemoteListItem): Any {
    throw NotImplementedError("Required by moshi:1.12.0 even when it's not used anywhere.")
  }
}
