/*
 * Declares typed lookups by key for boolean, float, int and string values, each taking a caller
 * default, in plain and OrDefault forms, plus an emptiness check.
 */
package com.cybemex.util;

public interface Settings
{
    boolean getBoolean(String key, boolean defval);

    float getFloat(String key, float defval);

    int getInt(String key, int defval);

    String getString(String key, String defval);

    boolean isEmpty();

    boolean getBooleanOrDefault(String key, boolean defval);

    float getFloatOrDefault(String key, float defval);

    int getIntOrDefault(String key, int defval);

    String getStringOrDefault(String key, String defval);
}
