/*
 * Wraps the token that AuthResponse carries in its data field.
 */
package com.cylanix.kandao.data.model

data class AuthData(
    val token: String
)
