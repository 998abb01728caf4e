/*
 * Stores an auth token and a dev base-URL override as string preferences in context.dataStore.
 * Each value has a Flow that re-emits whenever the store changes, suspend save and clear functions
 * that edit it, and a one-shot read that takes the first emission.
 */
package com.cylanix.kandao.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore-backed storage for the [authToken] and the
 * dev base-URL override.
 */
@Singleton
class PreferencesManager @Inject constructor(
    private val context: Context
) {

    /**
     * These names are the stored identifiers, so renaming one hides values already saved under the
     * old name.
     */
    companion object {
        private val AUTH_TOKEN_KEY = stringPreferencesKey("auth_token")
        private val DEV_BASE_URL_KEY = stringPreferencesKey("dev_base_url")
    }

    /**
     * Emits null while no token is stored, and may repeat the same value when only the other key
     * changes.
     */
    val authToken: Flow<String?> =
        context.dataStore.data.map { preferences ->
            preferences[AUTH_TOKEN_KEY]
        }

    suspend fun saveAuthToken(token: String) {
        context.dataStore.edit { preferences ->
            preferences[AUTH_TOKEN_KEY] = token
        }
    }

    /**
     * Removing the key, rather than storing an empty string, makes readers see null.
     */
    suspend fun clearAuthToken() {
        context.dataStore.edit { preferences ->
            preferences.remove(AUTH_TOKEN_KEY)
        }
    }

    /**
     * One-shot read of the currently stored token.
     */
    suspend fun getAuthTokenSync(): String? =
        context.dataStore.data.map { it[AUTH_TOKEN_KEY] }.first()

    // ─────────────────────────────────────────────────────────
    // Dev base URL override.
    // ─────────────────────────────────────────────────────────

    val devBaseUrl: Flow<String?> =
        context.dataStore.data.map { preferences ->
            preferences[DEV_BASE_URL_KEY]
        }

    suspend fun saveDevBaseUrl(url: String) {
        context.dataStore.edit { preferences ->
            preferences[DEV_BASE_URL_KEY] = url
        }
    }

    suspend fun clearDevBaseUrl() {
        context.dataStore.edit { preferences ->
            preferences.remove(DEV_BASE_URL_KEY)
        }
    }

    /**
     * first() returns the current snapshot and stops collecting, so later edits are not seen.
     */
    suspend fun getDevBaseUrlSync(): String? =
        context.dataStore.data.map { it[DEV_BASE_URL_KEY] }.first()
}
