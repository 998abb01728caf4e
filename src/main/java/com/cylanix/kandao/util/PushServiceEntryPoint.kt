/*
 * Exposes the singleton PushService so that NativeBridge can fetch it at runtime through
 * EntryPointAccessors.
 */
package com.cylanix.kandao.util

import com.cylanix.kandao.service.PushService
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface PushServiceEntryPoint {
    fun pushService(): PushService
}
