/*
 * Stores and reads int, String and boolean settings in one private SharedPreferences file named
 * after this class, so every call, from any Context, reads and writes the same store. The key
 * constants name the voice, call and SMS settings callers pass in. Each save writes one key
 * immediately, and each get returns the caller's fallback when the key is absent.
 */
package com.quanovan.app.callsmsnotifier;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    
    /**
     * Doubles as the preferences file name, so renaming the class would point every method at a
     * new, empty file and previously saved values would no longer be found.
     */
    private static final String CLASS = SharedPref.class.getSimpleName();
    
    /**
     * Each key's string equals its constant's name; changing a string orphans the value already
     * stored under the old key.
     */
    public static final String SETTINGS_VOICE_PITCH_SHARED_PREF_KEY = "SETTINGS_VOICE_PITCH_SHARED_PREF_KEY";
    public static final String SETTINGS_VOICE_SPEED_SHARED_PREF_KEY = "SETTINGS_VOICE_SPEED_SHARED_PREF_KEY";
	
    public static final String CALL_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY = "CALL_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY";
	public static final String CALL_SPEAK_CALLER_NAME_SHARED_PREF_KEY = "CALL_SPEAK_CALLER_NAME_SHARED_PREF_KEY";
	public static final String CALL_REPEAT_CALLER_NAME_SHARED_PREF_KEY = "CALL_REPEAT_CALLER_NAME_SHARED_PREF_KEY";
	public static final String CALL_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY = "CALL_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY";	
    
    public static final String SMS_READ_MESSAGE_CONTENT_SHARED_PREF_KEY = "SMS_READ_MESSAGE_CONTENT_SHARED_PREF_KEY";
    public static final String SMS_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY = "SMS_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY";
    public static final String SMS_READ_SENDER_NAME_SHARED_PREF_KEY = "SMS_READ_SENDER_NAME_SHARED_PREF_KEY";
    public static final String SMS_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY = "SMS_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY";
    
        
    /**
     * commit() writes synchronously and blocks the calling thread until the value is on disk; its
     * success flag is not returned to the caller.
     */
    public static void saveIntValueInSharedPref(Context ctx, int value, String key) {
        SharedPreferences pref = ctx.getSharedPreferences(CLASS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    
    /**
     * The value argument is the fallback, not a stored value. For example, a missing key with
     * value 5 returns 5, while a key holding a String makes getInt throw ClassCastException.
     */
    public static int getIntValueFromSharedPref(Context ctx, int value, String key) {
        SharedPreferences pref = ctx.getSharedPreferences(CLASS, Context.MODE_PRIVATE);
        return pref.getInt(key, value);
    }
    
    public static void saveStringValueInSharedPref(Context ctx, String value, String key) {
        SharedPreferences pref = ctx.getSharedPreferences(CLASS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }
	
	/**
	 * A null fallback is allowed, so callers may get null back for a missing key.
	 */
	public static String getStringValueFromSharedPref(Context ctx, String value, String key) {
        SharedPreferences pref = ctx.getSharedPreferences(CLASS, Context.MODE_PRIVATE);
        return pref.getString(key, value);
    }
	
	public static void saveBooleanValueInSharedPref(Context ctx, boolean value, String key) {
        SharedPreferences pref = ctx.getSharedPreferences(CLASS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    /**
     * As with ints, the value argument is only returned when the key has never been saved.
     */
    public static boolean getBooleanValueFromSharedPref(Context ctx, boolean value, String key) {
        SharedPreferences pref = ctx.getSharedPreferences(CLASS, Context.MODE_PRIVATE);
        return pref.getBoolean(key, value);
    }
}
