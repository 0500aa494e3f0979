/*
 * Stores a boolean feature as "1" or "0" and writes null as an empty string.
 */
package com.ralsalix.commons.security;

import org.apache.commons.lang.StringUtils;

public class BooleanFeature extends AbstractFeature<Boolean> {

    private static final String FALSE_VALUE = "0";
    private static final String TRUE_VALUE = "1";

    protected BooleanFeature(String id, Boolean defaultValue) {
        super(id, defaultValue);
    }
    
    protected BooleanFeature(String id) {
        super(id);
    }

    @Override
    public String convertToString(Boolean value) {
        if (value == null) {
            return "";
        } else {
            return value ? TRUE_VALUE : FALSE_VALUE;
        }
    }

    @Override
    public Boolean convertFromString(String value) {
        // Blank input, including the empty string that convertToString gives for null, reads back
        // as null, so null survives a round trip.
        if (StringUtils.isBlank(value)) {
            return null;
        } else {
            if (value.equalsIgnoreCase(TRUE_VALUE)) {
                return true;
            } else if (value.equalsIgnoreCase(FALSE_VALUE)) {
                return false;
            } else {
                // Any other text, such as "true" or "2", is rejected.
                throw new IllegalArgumentException("Invalid value format, must be '0' or '1'");
            }
        }
    }
}
