package com.lanritec.mobile.offline.clientstore.model;

/**
 * Plain mutable holder; all fields start as null or false until set.
 */
public class Setting {
    private String name;
    private String value;
    private String category;
    private boolean enabled;

    public String getName() {
        return name;
    }
    public String getValue() {
        return value;
    }
    public String getCategory() {
        return category;
    }
    public boolean isEnabled() {
        return enabled;
    }

    public void setName(String name) {
        this.name = name;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
