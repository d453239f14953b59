/*
 * Wraps Android SharedPreferences in static typed read and write helpers for both Kotlin and Java
 * callers. Each type has a pair of overloads. One resolves a named, app-private preferences file
 * from a Context and passes it to the other, which reads or writes on the SharedPreferences
 * instance. When the file cannot be resolved, writes are skipped silently and reads return a
 * fallback value, so callers never receive null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences

object GlossomAdsPreferencesUtil {

    @JvmStatic
    fun getDefaultSharedPreferences(context: Context?): SharedPreferences? {
        // Fixed file name for callers that do not pick their own; the same as
        // getSharedPreferences(context, "GlossomAdsLibrary").
        return getSharedPreferences(context, "GlossomAdsLibrary")
    }

    @JvmStatic
    fun getSharedPreferences(context: Context?, preferencesName: String): SharedPreferences? {
        // A blank name such as "" or "  " yields null, and so does a null context through the safe
        // call below; every caller treats that null as nothing to do.
        return if (preferencesName.isBlank()) {
            null
        } else {
            // MODE_PRIVATE keeps the file readable only by the calling app.
            context?.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        }
    }

    // Long型の値をSharedPreferenceに設定
    @JvmStatic
    fun setLong(context: Context?, preferencesName: String, key: String, value: Long) {
        // The file is resolved again on every call, so each value written this way gets its own
        // editor and apply.
        val preferences = getSharedPreferences(context, preferencesName)
        setLong(preferences, key, value)
    }

    @JvmStatic
    fun setLong(preferences: SharedPreferences?, key: String, value: Long) {
        // apply() updates the in-memory values at once and writes to disk in the background, so an
        // immediate read sees the new value but a disk failure is not reported; a null preferences
        // skips the whole chain.
        preferences
                ?.edit()
                ?.putLong(key, value)
                ?.apply()
    }

    // String型の値をSharedPreferenceに設定
    @JvmStatic
    fun setString(context: Context?, preferencesName: String, key: String, value: String) {
        val preferences = getSharedPreferences(context, preferencesName)
        setString(preferences, key, value)
    }

    @JvmStatic
    fun setString(preferences: SharedPreferences?, key: String, value: String) {
        preferences
                ?.edit()
                ?.putString(key, value)
                ?.apply()
    }

    // int型の値をSharedPreferenceに設定
    @JvmStatic
    fun setInt(context: Context?, preferencesName: String, key: String, value: Int) {
        val preferences = getSharedPreferences(context, preferencesName)
        setInt(preferences, key, value)
    }

    @JvmStatic
    fun setInt(preferences: SharedPreferences?, key: String, value: Int) {
        preferences
                ?.edit()
                ?.putInt(key, value)
                ?.apply()
    }

    // float型の値をSharedPreferenceに設定
    @JvmStatic
    fun setFloat(context: Context?, preferencesName: String, key: String, value: Float) {
        val preferences = getSharedPreferences(context, preferencesName)
        setFloat(preferences, key, value)
    }

    @JvmStatic
    fun setFloat(preferences: SharedPreferences?, key: String, value: Float) {
        preferences
                ?.edit()
                ?.putFloat(key, value)
                ?.apply()
    }

    // Boolean型の値をSharedPreferenceに設定
    @JvmStatic
    fun setBoolean(context: Context?, preferencesName: String, key: String, value: Boolean) {
        val preferences = getSharedPreferences(context, preferencesName)
        setBoolean(preferences, key, value)
    }

    @JvmStatic
    fun setBoolean(preferences: SharedPreferences?, key: String, value: Boolean) {
        preferences
                ?.edit()
                ?.putBoolean(key, value)
                ?.apply()
    }

    // SharedPreferenceからString値を取得
    @JvmStatic
    fun getString(context: Context?, preferencesName: String, key: String, defaultValue: String = ""): String {
        val preferences = getSharedPreferences(context, preferencesName)
        return getString(preferences, key, defaultValue)
    }

    @JvmStatic
    fun getString(preferences: SharedPreferences?, key: String, defaultValue: String = ""): String {
        // The elvis covers both a null preferences and a null stored value, and either way yields
        // "" rather than defaultValue, e.g. getString(null, "k", "x") returns "".
        return preferences?.getString(key, defaultValue) ?: ""
    }

    // SharedPreferenceからInt値を取得
    @JvmStatic
    fun getInt(context: Context?, preferencesName: String, key: String, defaultValue: Int = 0): Int {
        val preferences = getSharedPreferences(context, preferencesName)
        return getInt(preferences, key, defaultValue)
    }

    @JvmStatic
    fun getInt(preferences: SharedPreferences?, key: String, defaultValue: Int = 0): Int {
        // With null preferences this returns 0 whatever defaultValue was passed; with a resolved
        // file, a missing key returns defaultValue.
        return preferences?.getInt(key, defaultValue) ?: 0
    }

    // SharedPreferenceからLong値を取得
    @JvmStatic
    fun getLong(context: Context?, preferencesName: String, key: String, defaultValue: Long = 0L): Long {
        val preferences = getSharedPreferences(context, preferencesName)
        return getLong(preferences, key, defaultValue)
    }

    @JvmStatic
    fun getLong(preferences: SharedPreferences?, key: String, defaultValue: Long = 0L): Long {
        // As in getInt, null preferences gives 0L and a missing key gives defaultValue.
        return preferences?.getLong(key, defaultValue) ?: 0L
    }

    // SharedPreferenceからFloat値を取得
    @JvmStatic
    fun getFloat(context: Context?, preferencesName: String, key: String, defaultValue: Float = 0f): Float {
        val preferences = getSharedPreferences(context, preferencesName)
        return getFloat(preferences, key, defaultValue)
    }

    @JvmStatic
    fun getFloat(preferences: SharedPreferences?, key: String, defaultValue: Float = 0f): Float {
        // Unlike the other getters, null preferences returns the caller's defaultValue here, so
        // getFloat(null, "k", 1.5f) returns 1.5f.
        return preferences?.getFloat(key, defaultValue) ?: defaultValue
    }

    // SharedPreferenceからBoolean値を取得
    @JvmStatic
    fun getBoolean(context: Context?, preferencesName: String, key: String, defaultValue: Boolean = false): Boolean {
        val preferences = getSharedPreferences(context, preferencesName)
        return getBoolean(preferences, key, defaultValue)
    }

    @JvmStatic
    fun getBoolean(preferences: SharedPreferences?, key: String, defaultValue: Boolean = false): Boolean {
        // Null preferences gives false even when defaultValue is true.
        return preferences?.getBoolean(key, defaultValue) ?: false
    }

}
