/*
 * A read-only feature: an id and a current value, plus IConverter's string conversion.
 */
package com.ralsalix.commons.security;

public interface IFeature<T> extends IConverter<T> {

    public T getValue();
    public String getId();
    
}
