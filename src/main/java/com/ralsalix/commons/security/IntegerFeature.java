/*
 * Stores an integer feature in decimal and writes null as an empty string.
 */
package com.ralsalix.commons.security;

import org.apache.commons.lang.StringUtils;

public class IntegerFeature extends AbstractFeature<Integer> {

    protected IntegerFeature(String id, Integer defaultValue) {
        super(id, defaultValue);
    }

    protected IntegerFeature(String id) {
        super(id);
    }

    @Override
    public String convertToString(Integer value) {
        if (value == null) {
            return "";
        } else {
            return value.toString();
        }
    }

    @Override
    public Integer convertFromString(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        } else {
            // Signs such as "-5" are accepted, but surrounding spaces or values outside the int
            // range throw NumberFormatException.
            return Integer.parseInt(value);
        }
    }
}
