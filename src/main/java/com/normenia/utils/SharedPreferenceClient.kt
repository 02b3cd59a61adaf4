/*
 * Writes, reads and removes string values in Android shared preferences through one instance per
 * process, obtained with getInstance(context).
 */
package com.normenia.utils

import android.content.Context
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class SharedPreferenceClient(val applicationContext: Context) {
    companion object : SingletonHolder<SharedPreferenceClient, Context>(::SharedPreferenceClient)

    /**
     * The Deferred completes once the edit has been queued, because apply() writes to disk in the
     * background.
     */
    fun writeStringValue(key : String, value : String) : Deferred<Unit> =
        GlobalScope.async {
            /**
             * Each key is stored in its own preferences file named after the key.
             */
            applicationContext.getSharedPreferences(key, 0).edit().apply {
                putString(key, value)
                apply()
            }
        }

    /**
     * Mode 0 is Context.MODE_PRIVATE; default is returned when the key was never written or has
     * been removed.
     */
    fun readStringValue(key:String, default:String) : String?{
        return applicationContext.getSharedPreferences(key, 0).getString(key, default)
    }
    fun deleteValue(key: String){
        applicationContext.getSharedPreferences(key, 0).edit().apply {
            remove(key)
            apply()
        }

    }
}
