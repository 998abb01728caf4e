package com.cylanix.kandao.ui.login

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.cylanix.kandao.util.WebViewManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * 登录页
 * 全屏显示 WebViewManager 中的 login.html，登录成功由页面的 loginSuccess 跳转主界面
 */
@AndroidEntryPoint(AppCompatActivity::class)
class LoginActivity : Hilt_LoginActivity() {

    @Inject
    lateinit var webViewManager: WebViewManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 页面的对话框、跳转和文件选择需要 Activity
        webViewManager.setActivity(this)
        val webView = webViewManager.createWebView("login", "login.html")
        // A reused login WebView may still sit in the previous login screen.
        (webView.parent as? ViewGroup)?.removeView(webView)
        setContentView(webView)
    }

    override fun onDestroy() {
        super.onDestroy()
        webViewManager.clearActivityIfMatch(this)
    }
}
