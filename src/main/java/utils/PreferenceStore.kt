/*
 * getInstance wraps the application context's default SharedPreferences in a new PreferenceStore
 * on each call. putBoolean saves with apply, so reads see the value at once while the disk write
 * happens later.
 */
package utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** The app's default preferences. */
class PreferenceStore private constructor(val sharedPreferences: SharedPreferences) {

    fun putBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    companion object {
        @Suppress("DEPRECATION")
        @JvmStatic
        fun getInstance(context: Context) =
            PreferenceStore(PreferenceManager.getDefaultSharedPreferences(context.applicationContext))
    }
}
