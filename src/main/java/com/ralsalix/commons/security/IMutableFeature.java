/*
 * Marks a feature as writable; LicenseManager.saveLocal persists only features of this type.
 */
package com.ralsalix.commons.security;

public interface IMutableFeature<T> extends IFeature<T> {

    public void setValue(T value);
}
