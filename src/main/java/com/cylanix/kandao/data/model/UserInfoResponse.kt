/*
 * Wraps UserInfo; failure text goes in error, unlike the message field of AuthResponse.
 */
package com.cylanix.kandao.data.model

data class UserInfoResponse(
    val success: Boolean,
    val error: String? = null,
    val data: UserInfo? = null
)
