/*
 * Stores one float maximum speed under "max_speed" in the "settings" Preferences DataStore, with
 * suspend save, one-shot load and removal.
 */
package com.example.kmh

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

val Context.dataStore by preferencesDataStore("settings")
val speedKey = floatPreferencesKey("max_speed")

object SpeedPreferences {

    suspend fun saveMaxSpeed(context: Context, speed: Float) {
        context.dataStore.edit { preferences ->
            preferences[speedKey] = speed
        }
    }

    suspend fun loadMaxSpeed(context: Context): Float {
        // first() takes a single snapshot, so later saves are not observed here.
        val preferences = context.dataStore.data.first()
        // An absent key, for example after clearMaxSpeed, yields 90.
        return preferences[speedKey] ?: 90f
    }

    suspend fun clearMaxSpeed(context: Context) {
        context.dataStore.edit { preferences ->
            preferences.remove(speedKey)
        }
    }
}
