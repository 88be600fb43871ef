/*
 * Byte units from largest to smallest, each pairing a label with its starting byte count as a
 * power of 1024; for example, MB starts at 1024*1024 = 1048576.
 */
package com.fenmeza.shareit.models;

public enum Size {
    GB("Gb", 1073741824), MB("Mb", 1048576), KB("Kb", 1024), B("B", 1);

    private long minValue;

    public long getMinValue() {
        return minValue;
    }

    public String getText() {
        return text;
    }

    private String text;

    Size(String text, long minValue) {
        this.text = text;
        this.minValue = minValue;
    }
}
