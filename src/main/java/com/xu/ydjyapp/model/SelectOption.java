package com.xu.ydjyapp.model;

/**
 * A value/label pair; the label is what a spinner shows.
 */
public class SelectOption {

    private String value;
    private String label;

    public SelectOption(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * A spinner backed by an ArrayAdapter shows each item's toString(), so this returns the label
     * and never the value.
     */
    @Override
    public String toString() {
        return label;
    }
}
