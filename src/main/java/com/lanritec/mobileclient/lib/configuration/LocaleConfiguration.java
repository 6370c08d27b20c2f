package com.lanritec.mobileclient.lib.configuration;

import java.util.Map;

/**
 * Locale data contained in Mobile App configuration
 */
public final class LocaleConfiguration {

    /**
     * Each field may be null; callers must handle a missing value.
     */
    private final String decimalSeparator;
    private final String groupingSeparator;
    private final String identifier;
    private final String shortDateFormat;
    private final String shortDateTimeFormat;
    private final String shortTimeFormat;
    private final String timeZone;

    /**
     * Constructs LocaleConfiguration object from supplied data
     *
     * @param decimalSeparator decimal separator in numbers' formatting
     * @param groupingSeparator grouping separator in numbers' formatting
     * @param identifier locale identifier
     * @param shortDateFormat short date format
     * @param shortDateTimeFormat short date time format
     * @param shortTimeFormat short time format
     * @param timeZone time zone identifier
     */
    public LocaleConfiguration(String decimalSeparator, String groupingSeparator, String identifier,
            String shortDateFormat, String shortDateTimeFormat, String shortTimeFormat, String timeZone) {

        // Values are stored as given, with no validation or defaults.
        this.decimalSeparator = decimalSeparator;
        this.groupingSeparator = groupingSeparator;
        this.identifier = identifier;
        this.shortDateFormat = shortDateFormat;
        this.shortDateTimeFormat = shortDateTimeFormat;
        this.shortTimeFormat = shortTimeFormat;
        this.timeZone = timeZone;
    }

    /**
     * Constructs LocaleConfiguration object from parsed data contained in Mobile App configuration
     *
     * @param configurationMap the map which is result of parsing the JSON object contained in
     *                         Mobile App configuration
     */
    public LocaleConfiguration(Map<String, ? extends Object> configurationMap) {
        // A null map, a missing key, or a value that is not a String all give null for that field
        // rather than failing. For example, a numeric "timeZone" leaves timeZone null.
        this(
                configurationMap != null && configurationMap.get("decimalSeparator") instanceof String ? (String) configurationMap.get("decimalSeparator") : null,
                configurationMap != null && configurationMap.get("groupingSeparator") instanceof String ? (String) configurationMap.get("groupingSeparator") : null,
                configurationMap != null && configurationMap.get("identifier") instanceof String ? (String) configurationMap.get("identifier") : null,
                configurationMap != null && configurationMap.get("shortDateFormat") instanceof String ? (String) configurationMap.get("shortDateFormat") : null,
                configurationMap != null && configurationMap.get("shortDateTimeFormat") instanceof String ? (String) configurationMap.get("shortDateTimeFormat") : null,
                configurationMap != null && configurationMap.get("shortTimeFormat") instanceof String ? (String) configurationMap.get("shortTimeFormat") : null,
                configurationMap != null && configurationMap.get("timeZone") instanceof String ? (String) configurationMap.get("timeZone") : null
        );
    }

    public final String getDecimalSeparator() {
        return this.decimalSeparator;
    }

    public final String getGroupingSeparator() {
        return this.groupingSeparator;
    }

    public final String getIdentifier() {
        return this.identifier;
    }

    public final String getShortDateFormat() {
        return this.shortDateFormat;
    }

    public final String getShortDateTimeFormat() {
        return this.shortDateTimeFormat;
    }

    public final String getShortTimeFormat() {
        return this.shortTimeFormat;
    }

    public final String getTimeZone() {
        return this.timeZone;
    }
}
