/*
 * Wraps the app's private shared preferences for reading and writing keyed values. Each
 * getInstance call builds a new wrapper. load copies three stored values into companion fields, so
 * the static getters report what the latest load read, and 0 or false before any load.
 */
package com.dravivio.gujaratistatus.utilsfile

import android.content.Context

/**
 * The app's stored settings. load() reads the disclaimer and rate values that the static checks
 * give back.
 */
class AppPreferences private constructor(context: Context) {

    /**
     * Every wrapper opens the same file in private mode, so all instances read and write the same
     * stored values.
     */
    private val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    fun load() {
        disclaimer = prefs.getInt(disclaimerKey(), 0)
        rated = prefs.getBoolean(rateKey(), false)
        rateCounter = prefs.getInt(rateCountKey(), 0)
    }

    fun getString(key: String, defValue: String): String? = prefs.getString(key, defValue)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun put(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    companion object {
        private var disclaimer = 0
        private var rated = false
        private var rateCounter = 0

        fun getInstance(context: Context) = AppPreferences(context)

        fun dateKey() = "date"
        fun tokenKey() = "token"
        fun disclaimerKey() = "disclaimer"
        fun rateKey() = "rate"
        fun rateCountKey() = "rate_count"

        fun disclaimerCount() = disclaimer
        // false once RATE NOW stored the rate key
        fun rateEnabled(): Boolean? = !rated
        fun rateCount() = rateCounter
    }
}
