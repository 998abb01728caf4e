/*
 * User id and phone, both nullable and null by default.
 */
package com.cylanix.kandao.data.model

data class UserInfo(
    val id: String? = null,
    val phone: String? = null
)
