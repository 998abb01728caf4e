/*
 * Topic record with only non-null fields and camelCase names, carrying receivedAt beside
 * createdAt.
 */
package com.cylanix.kandao.data.model

data class Topic(
    val id: String,
    val channelId: String,
    val title: String,
    val content: String,
    val sourceNewsIds: List<String>,
    val createdAt: String,
    val receivedAt: String
)
