/*
 * Receives JSON messages that the H5 page posts through the WebView bridge and turns each one into
 * a native action for the detail screen. Gson parses the message into a map with string keys on
 * the calling thread, and the "action" field is read from it. The work then moves to the
 * activity's UI thread, where a when block sends the fields to a NativeBridge handler or to the
 * activity itself. Unknown or missing actions do nothing, and parse failures are logged and
 * dropped.
 */
package com.cylanix.kandao.ui.detail

import android.util.Log
import android.webkit.JavascriptInterface
import com.cylanix.kandao.util.Constants
import com.cylanix.kandao.util.NativeBridge
import com.google.gson.Gson

/**
 * JS 接口：处理 H5 发来的 postMessage
 */
class DetailWebViewJSInterface(private val activity: DetailActivity) {

    @JavascriptInterface
    fun postMessage(message: String) {
        Log.d("DetailActivity", "收到 JS 消息: $message")
        try {
            // Gson's untyped parse turns JSON numbers into Double, so a numeric field fails the
            // later as? String casts. For example, {"action":"navigateTo","id":42} yields an id of
            // null. A non-object or "null" message fails the cast below and lands in the catch.
            val map = Gson().fromJson(message, Map::class.java)
            @Suppress("UNCHECKED_CAST")
            val parsedMap = (map as Map<Any?, Any?>).mapKeys { it.key.toString() }
            val action = parsedMap["action"] as? String
            Log.d("DetailActivity", "处理 action: $action")

            // The try only covers parsing, because this block runs later and outside it.
            activity.runOnUiThread {
                when (action) {
                    "back" -> activity.onBackPressed()
                    "setTitle" -> {
                        // A missing or non-string title becomes an empty string rather than null.
                        val title = parsedMap["title"] as? String ?: ""
                        NativeBridge.handleSetTitle(activity, title)
                    }
                    "share" -> {
                        val title = parsedMap["title"] as? String ?: ""
                        val summary = parsedMap["summary"] as? String ?: ""
                        val href = parsedMap["href"] as? String ?: ""
                        NativeBridge.handleShare(activity, title, summary, href)
                    }
                    "shareChannel" -> {
                        val title = parsedMap["title"] as? String ?: "推荐一个频道"
                        val summary = parsedMap["summary"] as? String ?: "快来看看这个频道"
                        val channelId = parsedMap["channelId"] as? String ?: ""
                        // The share link is built from the configured H5 base URL, so a missing
                        // channelId gives a link that ends in "?id=".
                        val href = "${Constants.getH5BaseUrl(activity)}/channel-detail.html?id=$channelId"
                        NativeBridge.handleShare(activity, title, summary, href)
                    }
                    "copyToClipboard" -> {
                        val text = parsedMap["text"] as? String ?: ""
                        NativeBridge.handleCopyToClipboard(activity, text)
                    }
                    "openUrl" -> {
                        val url = parsedMap["url"] as? String
                        // An openUrl message without a string url is ignored.
                        if (url != null) {
                            NativeBridge.handleOpenUrl(activity, url)
                        }
                    }
                    "navigateTo" -> {
                        val page = parsedMap["page"] as? String
                        // Falls back to channelId when id is absent, so either key can identify
                        // the target.
                        val id = (parsedMap["id"] as? String) ?: (parsedMap["channelId"] as? String)
                        NativeBridge.handleNavigation(activity, page, id)
                    }
                    "switchTab" -> {
                        val tab = parsedMap["tab"] as? String ?: "feed"
                        NativeBridge.handleSwitchTab(activity, tab, activity.webViewManager)
                        // Closes the detail screen after the tab switch is handed off.
                        activity.finish()
                    }
                    "logout" -> {
                        NativeBridge.handleLogout(activity, activity.webViewManager)
                    }
                    "exitApp" -> {
                        NativeBridge.handleExitApp(activity)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DetailActivity", "处理 JS 消息失败", e)
        }
    }
}
