/*
 * Keeps one instance per feature class in a static registry and gives each instance a typed value
 * with a fallback default. A subclass constructor registers the new instance under its class and
 * rejects a duplicate id. getFeature creates an instance lazily by reflection. Values parsed from
 * a license before their feature exists wait in pendingValues, and getFeature applies them when it
 * creates that feature. getValue tells an explicit null apart from an unset value, which falls
 * back to the default.
 */
package com.ralsalix.commons.security;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFeature<T> implements IFeature<T> {

    /**
     * getFeature and LicenseManager's parser write this field directly, and neither touches
     * nullValue.
     */
    T value;
    final String id;
    final T defaultValue;
    /**
     * True only after setValueInternal(null), which makes getValue return null instead of the
     * default.
     */
    boolean nullValue;
    private static Map<Class<? extends AbstractFeature<?>>, AbstractFeature<?>> featureRegistry = new HashMap<Class<? extends AbstractFeature<?>>, AbstractFeature<?>>();
    /**
     * Keyed by the exact id string taken from the license, and each entry is removed once it has
     * been applied.
     */
    private static Map<String, String> pendingValues = new HashMap<String, String>();

    @SuppressWarnings("unchecked")
    public static final <X, Z extends AbstractFeature<X>> Z getFeature(Class<Z> clazz) {
        // This first read is unsynchronized; the lock and the second lookup below make sure only
        // one thread creates the instance.
        Z result = (Z) featureRegistry.get(clazz);
        if (result == null) {
            synchronized (AbstractFeature.class) {
                result = (Z) featureRegistry.get(clazz);
                if (result == null) {
                    try {
                        // Needs a no-argument constructor, which already registers the instance;
                        // the put below then stores the same object again.
                        result = clazz.newInstance();
                        featureRegistry.put(clazz, result);
                        String fid = result.getId();
                        if (pendingValues.containsKey(fid)) {
                            result.value = result.convertFromString(pendingValues.get(fid));
                            pendingValues.remove(fid);
                        }
                    } catch (Exception e) {
                        // Any reflection failure, or a duplicate id rejected in the constructor,
                        // reaches the caller as an IllegalArgumentException.
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return result;
    }

    public static final AbstractFeature<?> findFeature(String id) {
        for (AbstractFeature<?> feature : featureRegistry.values()) {
            // The match ignores case, so "Max" and "max" count as the same id.
            if (feature.id.equalsIgnoreCase(id)) {
                return feature;
            }
        }
        return null;
    }

    public synchronized static void putPendingValue(String id, String value) {
        pendingValues.put(id, value);
    }

    protected AbstractFeature(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
        // Runs before registration, so the new instance cannot find itself.
        checkUniqId(id);
        featureRegistry.put((Class<? extends AbstractFeature<?>>) getClass(), this);
    }

    protected AbstractFeature(String id) {
        this(id, null);
    }

    private void checkUniqId(String id) {
        if (findFeature(id) != null) {
            throw new IllegalStateException();
        }
    }

    protected synchronized static IFeature<?>[] getAllRegisteredFeatures() {
        Collection<AbstractFeature<?>> features = featureRegistry.values();
        return features.toArray(new IFeature<?>[features.size()]);
    }

    @Override
    public T getValue() {
        if (nullValue) {
            return null;
        }
        if (value == null) {
            // Example: with defaultValue 5 and nothing set this returns 5, but after
            // setValueInternal(null) it returns null.
            return defaultValue;
        } else {
            return value;
        }
    }

    protected void setValueInternal(T value) {
        if (value == null) {
            this.nullValue = true;
            this.value = null;
        } else {
            this.nullValue = false;
            this.value = value;
        }
    }

    @Override
    public String getId() {
        return id;
    }
}
