/*
 * A string-valued feature that stores its value unchanged and writes null as an empty string.
 */
package com.ralsalix.commons.security;

import org.apache.commons.lang.StringUtils;

public class Feature extends AbstractFeature<String> {

    protected Feature(String id) {
        super(id);
    }

    protected Feature(String id, String defaultValue) {
        super(id, defaultValue);
    }

    @Override
    public String convertToString(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String convertFromString(String value) {
        // Whitespace-only text also becomes null, so "  " does not survive a round trip.
        if (StringUtils.isBlank(value)) {
            return null;
        } else {
            return value;
        }
    }

}
