/*
 * Lets code outside Hilt injection, such as Constants and NativeBridge, get the singleton
 * PreferencesManager.
 */
package com.cylanix.kandao.util

import com.cylanix.kandao.data.local.PreferencesManager
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface PreferencesManagerEntryPoint {
    fun preferencesManager(): PreferencesManager
}
