/*
 * Parses a table's JSON column declarations into ordered value converters, key column positions
 * and page-property flags, and fails with StorageException on any malformed column. The
 * constructor runs parseColumns, which calls createColumnType for each column, and the getters
 * then answer lookups by name or by position. The raw columns and properties arrays are kept and
 * returned as given.
 */
package com.lanritec.mobile.offline.clientstore.control;

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.BooleanConverter;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.DatetimeConverter;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.DoubleConverter;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.NumberConverter;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.TextConverter;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.ValueConverter;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableDefinition {
    private JSONArray columns;
    private JSONArray properties;
    /**
     * Positions of key columns in the columns array, in ascending order.
     */
    private List<Integer> keyIndexes;
    private Map<String, Boolean> pageProperties;
    /**
     * LinkedHashMap keeps declaration order, which getColumnAt and getColumnName rely on; a
     * repeated name replaces the converter but keeps its first position.
     */
    private LinkedHashMap<String, ValueConverter> typedColumns;
    private String name;

    public TableDefinition(String name, JSONArray columns, JSONArray properties) throws StorageException {
        this.name = name;
        this.keyIndexes = new ArrayList<>();
        this.columns = columns;
        this.properties = properties;
        this.pageProperties = new HashMap<>();
        this.typedColumns = new LinkedHashMap<>();
        parseColumns(columns);
    }

    /**
     * Maps a declared type name to a converter. The first switch compares hashCode and then
     * confirms with equals, so only exact, case-sensitive names match, and anything else ends at
     * 65535 and throws. maxLength reaches only TextConverter: "text" with maxLength 50 gives
     * TextConverter(50), while "number" ignores it.
     */
    private ValueConverter createColumnType(String type, int maxLength) throws StorageException {
        char typeIndex;
        switch (type.hashCode()) {
            case -1034364087:
                if (type.equals("number")) {
                    typeIndex = 1;
                    break;
                }
                typeIndex = 65535;
                break;
            case 3076014:
                if (type.equals("date")) {
                    typeIndex = 2;
                    break;
                }
                typeIndex = 65535;
                break;
            case 3496350:
                if (type.equals("real")) {
                    typeIndex = 6;
                    break;
                }
                typeIndex = 65535;
                break;
            case 3556653:
                if (type.equals("text")) {
                    typeIndex = 5;
                    break;
                }
                typeIndex = 65535;
                break;
            case 3560141:
                if (type.equals("time")) {
                    typeIndex = 3;
                    break;
                }
                typeIndex = 65535;
                break;
            case 64711720:
                if (type.equals("boolean")) {
                    typeIndex = 0;
                    break;
                }
                typeIndex = 65535;
                break;
            case 1793702779:
                if (type.equals("datetime")) {
                    typeIndex = 4;
                    break;
                }
                typeIndex = 65535;
                break;
            default:
                typeIndex = 65535;
                break;
        }
        switch (typeIndex) {
            case 0:
                return new BooleanConverter();
            case 1:
                return new NumberConverter();
            case 2:
                return new DatetimeConverter(DatetimeConverter.Type.DATE);
            case 3:
                return new DatetimeConverter(DatetimeConverter.Type.TIME);
            case 4:
                return new DatetimeConverter(DatetimeConverter.Type.DATETIME);
            case 5:
                return new TextConverter(maxLength);
            case 6:
                return new DoubleConverter();
            default:
                throw new StorageException("Declared type of CUD column not recognized!");
        }
    }

    /**
     * Walks the array in order and requires name, type and isKey on each column, throwing a
     * StorageException that names the missing attribute; i advances only after a column is fully
     * stored. maxLength defaults to 0 and an unparsable one throws. isKey and isPageProperty count
     * as true only for "true" in any case, and a missing isPageProperty means false. Example:
     * [{name:id,type:number,isKey:true},{name:t,type:text,maxLength:"20",isKey:false,isPageProperty:TRUE}]
     * gives keys [0] and marks t as a page property.
     */
    private void parseColumns(JSONArray array) throws StorageException {
        int i = 0;
        while (true) {
            try {
                if (i < array.length()) {
                    JSONObject column = array.getJSONObject(i);
                    String nameAttr = "name";
                    if (column.has(nameAttr)) {
                        String columnName = column.getString(nameAttr);
                        String typeAttr = "type";
                        if (column.has(typeAttr)) {
                            ValueConverter converter = createColumnType(column.getString(typeAttr), column.has("maxLength") ? Integer.parseInt(column.getString("maxLength")) : 0);
                            this.typedColumns.put(columnName, converter);
                            String keyAttr = "isKey";
                            if (column.has(keyAttr)) {
                                if ("true".equalsIgnoreCase(column.getString(keyAttr))) {
                                    this.keyIndexes.add(i);
                                }
                                if (column.has("isPageProperty")) {
                                    this.pageProperties.put(columnName, "true".equalsIgnoreCase(column.getString("isPageProperty")));
                                } else {
                                    this.pageProperties.put(columnName, false);
                                }
                                i++;
                            } else {
                                throw new StorageException("Declared CUD column has not defined isKey attribute!");
                            }
                        } else {
                            throw new StorageException("Declared CUD column type not defined!");
                        }
                    } else {
                        throw new StorageException("Declared CUD column name is empty!");
                    }
                } else {
                    return;
                }
            } catch (JSONException e) {
                throw new StorageException("Failed to read table definition", e);
            } catch (NumberFormatException e) {
                throw new StorageException("Declared text CUD column has not parsable maxLength attribute!");
            }
        }
    }

    /**
     * Returns null for an undeclared name.
     */
    public ValueConverter getColumn(String columnName) {
        return this.typedColumns.get(columnName);
    }

    /**
     * Copies all converters into a new array on each call and indexes it, so an out-of-range i
     * throws ArrayIndexOutOfBoundsException.
     */
    public ValueConverter getColumnAt(int i) {
        return (ValueConverter) this.typedColumns.values().toArray()[i];
    }

    public JSONArray getColumns() {
        return this.columns;
    }

    /**
     * Same positional lookup over the names, with the same cost and the same range rule.
     */
    public String getColumnName(int i) {
        return this.typedColumns.keySet().toArray()[i].toString();
    }

    /**
     * Counts the raw array, which can exceed the number of converters when names repeat.
     */
    public int getColumnCount() {
        return this.columns.length();
    }

    public JSONArray getProperties() {
        return this.properties;
    }

    /**
     * Returns the live list, so a caller that changes it changes this definition.
     */
    public List<Integer> getKeyIndexes() {
        return this.keyIndexes;
    }

    public int getKeyCount() {
        return this.keyIndexes.size();
    }

    public String getName() {
        return this.name;
    }

    /**
     * False for undeclared names and for columns whose flag was parsed as false.
     */
    public boolean isPageProperty(String columnName) {
        return this.pageProperties.containsKey(columnName) && this.pageProperties.get(columnName).booleanValue();
    }
}
