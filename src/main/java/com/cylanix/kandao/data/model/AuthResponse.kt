/*
 * Authentication reply with a success flag, an optional message and an optional AuthData.
 */
package com.cylanix.kandao.data.model

data class AuthResponse(
    val success: Boolean,
    val message: String? = null,
    val data: AuthData? = null
)
