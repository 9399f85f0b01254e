/*
 * Reads and writes ints, strings and booleans under keys that callers supply, all in one private
 * preferences file. Each write uses apply(), which updates the in-memory values at once and writes
 * to disk later. A read right after a save therefore sees the new value.
 */
package com.obvovan.ph.monitor.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings and flags, in one shared preferences file.
 */
object PreferencesUtil {
    private const val PREFERENCES_NAME = "monitor_preferences"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun saveNumber(context: Context, key: String, value: Int) = preferences(context).edit().putInt(key, value).apply()

    fun getNumber(context: Context, key: String, default: Int = 0): Int = preferences(context).getInt(key, default)

    fun saveContent(context: Context, key: String, value: String) = preferences(context).edit().putString(key, value).apply()

    /** Null when nothing was saved under the key. */
    fun getContent(context: Context, key: String): String? = preferences(context).getString(key, null)

    fun saveContentBoolean(context: Context, key: String, value: Boolean) =
        preferences(context).edit().putBoolean(key, value).apply()

    /**
     * A key that was never saved reads false here but true in getContentBooleanDefaultTrue. A key
     * must be read through the same method every time to keep a consistent default.
     */
    fun getContentBoolean(context: Context, key: String): Boolean = preferences(context).getBoolean(key, false)

    fun getContentBooleanDefaultTrue(context: Context, key: String): Boolean = preferences(context).getBoolean(key, true)
}
