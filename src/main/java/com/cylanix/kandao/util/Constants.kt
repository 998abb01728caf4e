/*
 * Holds the app's fixed H5, WebSocket and tab values, and decides at runtime which H5 base address
 * is in use. getH5BaseUrl and isDevMode both find the KitApplication, get PreferencesManager
 * through the Hilt entry point, and block the caller while reading a saved dev address. A
 * non-blank saved value means the custom address is used and the app is in dev mode. Anything else
 * means the production address. isAppOrigin compares a URL against whatever getH5BaseUrl returns
 * at that moment.
 */
package com.cylanix.kandao.util

import android.content.Context
import android.net.Uri
import com.cylanix.kandao.KitApplication
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking

object Constants {
    // 生产环境地址
    const val H5_BASE_URL_PROD = "https://h5.example"

    // 开发环境默认地址
    const val H5_BASE_URL_DEV = "http://192.168.2.6:3000"

    // WebSocket 地址
    const val WS_URL = "wss://push.example/app_api/v1/websocket/push_topic_to_user"

    /**
     * 获取当前使用的 H5 地址
     * 优先读取保存的自定义地址，否则使用生产环境地址
     */
    fun getH5BaseUrl(context: Context? = null): String {
        // 尝试读取自定义地址
        val ctx = context?.applicationContext as? KitApplication
            ?: KitApplication.getInstance()
        // If neither the given context's application nor KitApplication.getInstance() gives a
        // KitApplication, the preference read is skipped and production is returned.
        if (ctx != null) {
            try {
                val prefs = EntryPointAccessors.fromApplication(
                    ctx,
                    PreferencesManagerEntryPoint::class.java
                ).preferencesManager()
                // runBlocking makes the calling thread wait until the stored value is read.
                val customUrl = runBlocking {
                    prefs.getDevBaseUrlSync()
                }
                // Null, empty or whitespace-only values fall through to the production address, as
                // does any exception from the lookup.
                if (!customUrl.isNullOrBlank()) {
                    return customUrl
                }
            } catch (e: Exception) {
                // 忽略错误，使用默认地址
            }
        }
        // 没有自定义地址，使用默认地址
        return H5_BASE_URL_PROD
    }

    /**
     * 判断 url 是否属于应用自身的 H5 源（scheme、host、端口与 getH5BaseUrl 相同）
     */
    fun isAppOrigin(context: Context, url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val target = Uri.parse(url)
        val base = Uri.parse(getH5BaseUrl(context))
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
                target.host.equals(base.host, ignoreCase = true) &&
                target.port == base.port
    }

    /**
     * 判断当前是否为开发模式
     * @param context 应用上下文
     * @return true 表示开发模式，false 表示生产模式
     */
    fun isDevMode(context: Context? = null): Boolean {
        val ctx = context?.applicationContext as? KitApplication
            ?: KitApplication.getInstance()
        if (ctx != null) {
            try {
                val prefs = EntryPointAccessors.fromApplication(
                    ctx,
                    PreferencesManagerEntryPoint::class.java
                ).preferencesManager()
                val customUrl = runBlocking {
                    prefs.getDevBaseUrlSync()
                }
                // 保存了自定义地址即为开发模式
                return !customUrl.isNullOrBlank()
            } catch (e: Exception) {
                // 忽略错误，默认为生产模式
            }
        }
        return false
    }

    // Tab 名称
    const val TAB_FEED = "feed"
    const val TAB_DISCOVER = "discover"
    const val TAB_CREATE = "create"
    const val TAB_ME = "me"

    /**
     * Order is feed, discover, create, me.
     */
    val TAB_LIST = listOf(TAB_FEED, TAB_DISCOVER, TAB_CREATE, TAB_ME)

    // WebSocket 心跳间隔(ms)
    const val WS_HEARTBEAT_INTERVAL = 30_000L

    // WebSocket 重连延迟(ms)
    const val WS_RECONNECT_DELAY = 5_000L

}
