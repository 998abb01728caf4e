/*
 * Push payload in which every field is nullable with a null default, so absent values stay null;
 * the property names keep snake_case spelling.
 */
package com.cylanix.kandao.data.model

data class PushMessage(
    val type: String? = null,
    val topic_id: String? = null,
    val channel_id: String? = null,
    val title: String? = null,
    val content: String? = null,
    val source_news_ids: List<String>? = null,
    val created_at: String? = null,
    val user_id: String? = null,
    val channel_count: Int? = null
)
