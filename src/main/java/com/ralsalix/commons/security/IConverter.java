/*
 * Converts a feature value to and from the text form used inside license strings.
 */
package com.ralsalix.commons.security;

public interface IConverter<T> {

    public String convertToString(T value);
    
    public T convertFromString(String value);
}
