/*
 * Wraps one private SharedPreferences file with typed get and set helpers keyed by the string
 * constants below. Each setter opens its own editor and commits it synchronously, returning
 * whether the write reached disk. Getters without a default fall back to "", false or 0. Change
 * listeners are passed straight through to the underlying preferences.
 */
package com.elrivo.rxreminder.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

public class Preferences {
    
    /**
     * Key names under which values are stored in the shared preferences file; each constant's
     * value equals its name.
     */
    public static final String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
    public static final String NOTIFICATION_SOUND_URI = "NOTIFICATION_SOUND_URI";
    public static final String ALARM_TIME = "ALARM_TIME";
    public static final String PASSWORD = "PASSWORD"; 
    public static final String PASSWORD_SET = "PASSWORD_SET"; 
    public static final String FILTER_SELECTED = "FILTER_SELECTED";
    public static final String MASTER_PASSWORD = "DKEOEMPAAKL";
    public static final String SNOOZE_TIME_OUT= "SNOOZE_TIME_OUT";
    public static final String TIME_FORMAT= "TIME_FORMAT";
    public static final String LAST_NOTIFICATION_OPENED_TIME = "LAST_NOTIFICATION_OPENED_TIME";
    public static final String APPOINTMENT_ALARM_TIME = "APPOINTMENT_ALARM_TIME";
    public static final String LAST_APPOINTMENT_NOTIFICATION_OPENED_TIME = "LAST_APPOINTMENT_NOTIFICATION_OPENED_TIME";
    
    /**
     * Every instance opened with the same PREFERENCES name reads and writes the same store, so
     * instances share state.
     */
    private SharedPreferences _preferences;
    private final String PREFERENCES = "RxReminderPreferences";

    public Preferences(Context context) {
        
        _preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

    }

    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        _preferences.registerOnSharedPreferenceChangeListener(listener);
    }
    
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        _preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
    
    /**
     * Uses contains, so a key that holds "" counts as set here even though setStringIfNotSet
     * treats "" as unset.
     */
    public boolean isKeySet(String key)
    {
        return _preferences.contains(key);
    }
    
    /**
     * Treats a missing key and a stored empty string alike as unset and writes value only then.
     * For example, a key holding "" is overwritten, while one holding "x" keeps it. The editor is
     * committed in both cases, so the result reports the commit, not whether anything changed.
     */
    public boolean setStringIfNotSet(String key, String value)
    {
        Editor preferncesEditor = _preferences.edit();
        String oldValue = _preferences.getString(key, "");

        if("".compareTo(oldValue) == 0)
        {
            preferncesEditor.putString(key, value);
        }
      return  preferncesEditor.commit();
    }
    
    /**
     * Overwrites any existing value; reading a key back with a getter of another type throws
     * ClassCastException from SharedPreferences.
     */
    public boolean setString(String key, String value)
    {
        Editor preferncesEditor = _preferences.edit();
        preferncesEditor.putString(key, value);
        return preferncesEditor.commit();
    }
    
    public boolean setBoolean(String key, boolean value)
    {
        Editor preferncesEditor = _preferences.edit();
        preferncesEditor.putBoolean(key, value);
        return preferncesEditor.commit();
    }
    
    /**
     * A key that was never stored reads as false, the same as one stored as false.
     */
    public boolean getBoolean(String key)
    {
        return _preferences.getBoolean(key, false);
    }
    
    public String getString(String key)
    {
        return _preferences.getString(key, "");
    }
    
    public String getString(String key, String defaultValue)
    {
        return _preferences.getString(key, defaultValue);
    }
    
    public boolean setLong(String key, long value)
    {
        Editor preferncesEditor = _preferences.edit();
        preferncesEditor.putLong(key, value);
        return preferncesEditor.commit();
    }
    
    public long getLong(String key)
    {
        return _preferences.getLong(key, 0);
    }
    
    public long getLong(String key, long defaultValue)
    {
        return _preferences.getLong(key, defaultValue);
    }
    
    public boolean setInt(String key, int value)
    {
        Editor preferncesEditor = _preferences.edit();
        preferncesEditor.putInt(key, value);
        return preferncesEditor.commit();
    }
    
    public int getInt(String key)
    {
        return _preferences.getInt(key, 0);
    }
    
    public int getInt(String key, int defaultValue)
    {
        return _preferences.getInt(key, defaultValue);
    }
   
}
