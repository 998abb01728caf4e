/*
 * Carries out actions requested by the web pages: opening native screens, switching tabs, share
 * and browser intents, the clipboard, the title, back, exit, and login/logout. Each handler takes
 * the Context it was called from. Those that touch the UI cast it to Activity or ComponentActivity
 * and post work through runOnUiThread, and they do nothing when the cast fails. The session
 * handlers save or clear the auth token through PreferencesManager from the Hilt singleton entry
 * point. They then restart the task at the login or main screen with NEW_TASK|CLEAR_TASK. Logout
 * also disconnects PushService and destroys every WebView held by WebViewManager.
 */
package com.cylanix.kandao.util

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.cylanix.kandao.service.PushService
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking

/**
 * JS <-> Native 桥接处理器
 */
object NativeBridge {

    private const val TAG = "NativeBridge"

    /**
     * 处理导航请求 - 打开 DetailActivity
     */
    fun handleNavigation(context: Context, page: String?, id: String?) {
        if (page == null) return
        
        // A non-Activity context makes the safe call yield null, so only the run branch below
        // executes, and there FLAG_ACTIVITY_NEW_TASK is needed to start an activity.
        val activity = context as? Activity
        
        activity?.runOnUiThread {
            try {
                // 特殊处理关于页
                if (page == "about") {
                    val intent = Intent(activity, com.cylanix.kandao.ui.about.AboutActivity::class.java)
                    activity.startActivity(intent)
                    // Leaves only the posted lambda, skipping the DetailActivity launch.
                    return@runOnUiThread
                }
                
                // 其他页面统一打开 DetailActivity
                val intent = Intent(activity, com.cylanix.kandao.ui.detail.DetailActivity::class.java).apply {
                    putExtra("page", page)
                    // The extra key depends on page: "source-manage" uses channelId, "share" uses
                    // shareId, and others use id. For example, page "share" with id "42" gives
                    // extras page=share and shareId=42. A null id adds only page.
                    if (id != null) {
                        // 源管理页面使用 channelId，其他页面使用 id
                        if (page == "source-manage") {
                            putExtra("channelId", id)
                        } else if (page == "share") {
                            // 分享页使用 shareId
                            putExtra("shareId", id)
                        } else {
                            putExtra("id", id)
                        }
                    }
                }
                activity.startActivity(intent)
                
            } catch (e: Exception) {
                Log.e(TAG, "handleNavigation 失败", e)
            }
        } ?: run {
            // 如果没有 Activity，使用非 Activity 的 Context 启动新任务
            try {
                if (page == "about") {
                    val intent = Intent(context, com.cylanix.kandao.ui.about.AboutActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    // run is inline, so this return leaves handleNavigation itself.
                    return
                }
                
                val intent = Intent(context, com.cylanix.kandao.ui.detail.DetailActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("page", page)
                    if (id != null) {
                        if (page == "source-manage") {
                            putExtra("channelId", id)
                        } else if (page == "share") {
                            putExtra("shareId", id)
                        } else {
                            putExtra("id", id)
                        }
                    }
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "handleNavigation 失败", e)
            }
        }
    }

    /**
     * 处理切换 Tab
     */
    fun handleSwitchTab(context: Context, tab: String, webViewManager: WebViewManager) {
        // 显示对应的 Tab WebView
        webViewManager.show(tab)
        Log.d(TAG, "切换 Tab: $tab")
    }

    /**
     * 处理分享
     */
    fun handleShare(context: Context, title: String, summary: String, href: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // Title "A", summary "B" and href "u" become the single text "A\nB\nu", offered
            // through a chooser.
            putExtra(Intent.EXTRA_TEXT, "$title\n$summary\n$href")
        }
        context.startActivity(Intent.createChooser(shareIntent, "分享"))
    }

    /**
     * 处理打开 URL
     */
    fun handleOpenUrl(context: Context, url: String) {
        try {
            // If no app can handle the URI, startActivity throws; the exception is caught below,
            // logged and shown as a toast.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "打开 URL 失败", e)
            Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 处理复制到剪贴板
     */
    fun handleCopyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // Replaces whatever the clipboard held before.
        val clip = ClipData.newPlainText("text", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * 处理设置标题
     */
    fun handleSetTitle(context: Context, title: String) {
        // Contexts that are not a ComponentActivity make this a no-op; the title change is posted
        // to the UI thread.
        val activity = context as? ComponentActivity ?: return
        activity.runOnUiThread {
            activity.title = title
        }
    }

    /**
     * 处理登出
     */
    fun handleLogout(context: Context, webViewManager: WebViewManager) {
        // 清除本地 token
        runBlocking {
            // The token is cleared before the push disconnect and WebView teardown, and the
            // calling thread waits for it.
            val preferencesManager = getPreferencesManager(context)
            preferencesManager.clearAuthToken()
        }

        // 断开 WebSocket
        getPushService(context).disconnect()

        // 清理所有 WebView
        webViewManager.destroyAll()

        // 跳转登录页
        val intent = Intent(context, com.cylanix.kandao.ui.login.LoginActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK removes the existing activities in the task, so
            // back cannot return to logged-in screens.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        context.startActivity(intent)

        (context as? ComponentActivity)?.finish()
    }

    /**
     * 处理返回上一页
     */
    fun handleBack(context: Context) {
        val activity = context as? ComponentActivity ?: return
        activity.runOnUiThread {
            // Runs the registered back callbacks, or the activity's default back handling if none
            // are enabled.
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * 处理退出应用
     */
    fun handleExitApp(context: Context) {
        val activity = context as? ComponentActivity ?: return
        // finishAffinity closes this activity and those below it with the same affinity, then the
        // process is killed.
        activity.runOnUiThread {
            // 关闭当前 Activity 及所有子 Activity
            activity.finishAffinity()
            // 退出进程
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /**
     * 处理登录成功
     */
    fun handleLoginSuccess(context: Context, token: String?, tab: String) {
        // 保存 token
        if (!token.isNullOrEmpty()) {
            // A null or empty token skips saving but still opens the main screen, leaving any
            // previously stored token unchanged.
            runBlocking {
                val preferencesManager = getPreferencesManager(context)
                preferencesManager.saveAuthToken(token)
            }
        }

        // 跳转到主界面
        val intent = Intent(context, com.cylanix.kandao.ui.main.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        context.startActivity(intent)

        (context as? ComponentActivity)?.finish()
    }

    /**
     * Requires the application object to be KitApplication; the cast throws otherwise, with no
     * fallback like the one in Constants.
     */
    private fun getPreferencesManager(context: Context): com.cylanix.kandao.data.local.PreferencesManager {
        val app = context.applicationContext as com.cylanix.kandao.KitApplication
        return EntryPointAccessors.fromApplication(app, PreferencesManagerEntryPoint::class.java)
            .preferencesManager()
    }

    /**
     * Same lookup as getPreferencesManager, but it returns the singleton-bound PushService used by
     * handleLogout.
     */
    private fun getPushService(context: Context): PushService {
        val app = context.applicationContext as com.cylanix.kandao.KitApplication
        return EntryPointAccessors.fromApplication(app, PushServiceEntryPoint::class.java)
            .pushService()
    }
}
