/*
 * Stores a date as its epoch milliseconds in decimal and writes null as an empty string.
 */
package com.ralsalix.commons.security;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class DateFeature extends AbstractFeature<Date> {

    protected DateFeature(String id, Date defaultValue) {
        super(id, defaultValue);
    }
    
    protected DateFeature(String id) {
        super(id);
    }

    @Override
    public String convertToString(Date value) {
        if (value == null) {
            return "";
        } else {
            // Example: new Date(1500) becomes "1500".
            return Long.toString(value.getTime());
        }
    }

    @Override
    public Date convertFromString(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        } else {
            // Non-numeric text throws NumberFormatException from Long.parseLong.
            return new Date(Long.parseLong(value));
        }
    }
}
