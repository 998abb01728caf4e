package com.cylanix.kandao.ui.detail

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.cylanix.kandao.data.local.PreferencesManager
import com.cylanix.kandao.service.PushService
import com.cylanix.kandao.util.Constants
import com.cylanix.kandao.util.NativeBridge
import com.cylanix.kandao.util.WebViewManager
import com.google.gson.Gson

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.runBlocking

@AndroidEntryPoint(AppCompatActivity::class)
class DetailActivity : Hilt_DetailActivity() {

    @Inject
    lateinit var preferencesManager: PreferencesManager

    @Inject
    lateinit var pushService: PushService

    /**
     * Passed to NativeBridge for the switchTab and logout actions, and told to show its current
     * WebView when this screen is left by back.
     */
    @Inject
    lateinit var webViewManager: WebViewManager

    /**
     * Null until onCreate builds the WebView, and stays null when an unknown page finishes the
     * activity early; onDestroy destroys it only if it was set.
     */
    private var webView: WebView? = null
    /**
     * The WebView's pending file-input callback, set in onShowFileChooser and answered then
     * cleared by the launcher result, so at most one request is open at a time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered at the start of onCreate because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    /**
     * Empty when no token is stored; it is read once so that injectKitSdk, which runs on every
     * page start and finish, reuses the value instead of querying preferences again.
     */
    private var cachedToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化文件选择器
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // clipData is checked first because a multi-select picker returns its items there.
                // For example, three picked files give an array of three URIs, a single pick gives
                // a one-element array from data, and neither gives null.
                val results = when {
                    result.data?.clipData != null -> {
                        // 多选
                        val count = result.data!!.clipData!!.itemCount
                        Array(count) { i -> result.data!!.clipData!!.getItemAt(i).uri }
                    }
                    result.data?.data != null -> {
                        // 单选
                        arrayOf(result.data!!.data!!)
                    }
                    else -> null
                }
                // The callback is answered even when the result list is null, so the page's file
                // input is not left waiting.
                filePathCallback?.onReceiveValue(results)
            } else {
                // A cancelled or failed pick answers null, which the WebView treats as no file
                // chosen.
                filePathCallback?.onReceiveValue(null)
            }
            // A WebView file callback may be answered only once, so it is cleared here and a later
            // chooser request never reuses it.
            filePathCallback = null
        }

        // 启用高刷新率
        enableHighRefreshRate()

        // 设置全屏模式和透明状态栏
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // Combined with FLAG_LAYOUT_NO_LIMITS, a transparent status bar lets the page draw
        // underneath it. The statusBarHeight URL parameter tells the page how much top space to
        // leave.
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        // The flag is ORed into the existing visibility bits so that flags already set are kept;
        // it gives dark status bar icons over the light page background.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Missing extras become empty strings, so the isNotEmpty checks in the URL builder fall
        // through to the default form instead of failing on null.
        val page = intent.getStringExtra("page") ?: ""
        val id = intent.getStringExtra("id") ?: ""
        val channelId = intent.getStringExtra("channelId") ?: ""
        val shareId = intent.getStringExtra("shareId") ?: ""

        // 缓存 token
        cachedToken = runBlocking { preferencesManager.getAuthTokenSync() } ?: ""

        // 映射页面名称到 H5 页面文件
        val htmlFile = when (page) {
            "orders" -> "orders.html"
            "membership" -> "membership.html"
            "source-manage" -> "source-manage.html"
            "channel-detail" -> "channel-detail.html"
            "platform-accounts" -> "platform-accounts.html"
            "channel-edit" -> "channel-edit.html"
            "article-detail" -> "article-detail.html"
            "article-search" -> "article-search.html"
            "share" -> "share.html"
            "my-styles" -> "my-styles.html"
            "topic-detail" -> "topic-detail.html"
            "topic-search" -> "topic-search.html"
            else -> null
        }

        // An absent or unknown page closes the screen before any WebView is created, and the
        // return skips all setup that follows.
        if (htmlFile == null) {
            finish()
            return
        }

        // 构建页面URL，添加状态栏高度参数
        val statusBarHeightDp = (getStatusBarHeight() / resources.displayMetrics.density).toInt()
        // Branch order decides the query. If source-manage has no channelId, or share has no
        // shareId, the call falls to the else branch and sends id instead. Example: a 72 px status
        // bar at density 3.0 gives 24 dp, so page channel-detail with id 42 loads
        // <base>/channel-detail.html?id=42&statusBarHeight=24.
        val pageUrl = when {
            page == "source-manage" && channelId.isNotEmpty() -> "${Constants.getH5BaseUrl(this)}/$htmlFile?channelId=$channelId&statusBarHeight=$statusBarHeightDp"
            page == "share" && shareId.isNotEmpty() -> "${Constants.getH5BaseUrl(this)}/$htmlFile?share_id=$shareId&statusBarHeight=$statusBarHeightDp"
            // The search pages and platform-accounts receive only the status bar height and never
            // an id.
            page == "article-search" || page == "topic-search" -> "${Constants.getH5BaseUrl(this)}/$htmlFile?statusBarHeight=$statusBarHeightDp"
            page == "platform-accounts" -> "${Constants.getH5BaseUrl(this)}/$htmlFile?statusBarHeight=$statusBarHeightDp"
            else -> "${Constants.getH5BaseUrl(this)}/$htmlFile?id=$id&statusBarHeight=$statusBarHeightDp"
        }

        // 创建容器布局
        val layout = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Opaque light grey that shows before the page paints its own background.
            setBackgroundColor(0xFFF9F9F9.toInt())
        }

        // 创建 WebView
        val wv = WebView(this)
        // Stored before configuration so that onDestroy can release it.
        webView = wv
        wv.settings.apply {
            // JavaScript is required both by the H5 pages and by the kit_sdk object that is
            // evaluated into them.
            javaScriptEnabled = true
            // DOM storage enables localStorage and sessionStorage for the pages.
            domStorageEnabled = true
            databaseEnabled = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // Together with useWideViewPort, this honours the page's viewport meta tag and fits
            // the content to the screen width.
            loadWithOverviewMode = true
            useWideViewPort = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccess = true
            allowContentAccess = true
        }

        // Returning true from each dialog hook tells the WebView that the app handles the dialog,
        // and the page's JS call blocks until the JsResult is confirmed or cancelled.
        wv.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Page console output goes to logcat, and returning true stops the WebView from
                // logging it again.
                Log.d("DetailActivity", consoleMessage?.message().toString())
                return true
            }

            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                // No dialog can be shown while the activity is finishing, so the alert is
                // confirmed at once to unblock the page's alert() call.
                if (isFinishing) {
                    result?.confirm()
                    return true
                }
                try {
                    android.app.AlertDialog.Builder(this@DetailActivity)
                        .setTitle("提示")
                        .setMessage(message ?: "")
                        .setPositiveButton("确定") { _, _ -> result?.confirm() }
                        .setCancelable(false)
                        .setOnDismissListener { result?.confirm() }
                        .show()
                } catch (e: Exception) {
                    // If building or showing the dialog throws, the alert is still confirmed so
                    // that the script does not hang.
                    Log.e("DetailActivity", "Failed to show alert dialog", e)
                    result?.confirm()
                }
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                // While finishing, the confirm is cancelled, so the page's confirm() returns
                // false.
                if (isFinishing) {
                    result?.cancel()
                    return true
                }
                try {
                    android.app.AlertDialog.Builder(this@DetailActivity)
                        .setTitle("确认")
                        .setMessage(message ?: "")
                        .setPositiveButton("确定") { _, _ -> result?.confirm() }
                        .setNegativeButton("取消") { _, _ -> result?.cancel() }
                        .setCancelable(false)
                        .setOnDismissListener { result?.cancel() }
                        .show()
                } catch (e: Exception) {
                    Log.e("DetailActivity", "Failed to show confirm dialog", e)
                    result?.cancel()
                }
                return true
            }

            // The positive button returns the typed text to the page's prompt(); cancel, dismissal
            // or finishing make prompt() return null.
            override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: android.webkit.JsPromptResult?): Boolean {
                if (isFinishing) {
                    result?.cancel()
                    return true
                }
                try {
                    // The input field starts with the page's default value, or empty when none was
                    // given.
                    val input = EditText(this@DetailActivity)
                    input.setText(defaultValue ?: "")
                    android.app.AlertDialog.Builder(this@DetailActivity)
                        .setTitle("输入")
                        .setMessage(message ?: "")
                        .setView(input)
                        .setPositiveButton("确定") { _, _ -> result?.confirm(input.text.toString()) }
                        .setNegativeButton("取消") { _, _ -> result?.cancel() }
                        .setCancelable(false)
                        .setOnDismissListener { result?.cancel() }
                        .show()
                } catch (e: Exception) {
                    Log.e("DetailActivity", "Failed to show prompt dialog", e)
                    result?.cancel()
                }
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A still-pending earlier request is answered with null before it is replaced, so
                // the earlier file input is not left waiting.
                this@DetailActivity.filePathCallback?.onReceiveValue(null)
                this@DetailActivity.filePathCallback = filePathCallback

                // FileChooserParams builds the picker intent from the page's file input. When no
                // intent can be built, the request is cancelled at once below.
                val intent = fileChooserParams?.createIntent()
                if (intent != null) {
                    fileChooserLauncher.launch(intent)
                } else {
                    filePathCallback?.onReceiveValue(null)
                    this@DetailActivity.filePathCallback = null
                }
                // True means the app has taken the callback, so the WebView waits for
                // onReceiveValue instead of cancelling it.
                return true
            }
        }

        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request without a URL returns false and is left to the WebView.
                val url = request?.url?.toString() ?: return false
                if (url.startsWith("uniview://")) {
                    handleMessage(url)
                    return true
                }
                // 应用 H5 源以外的网页交给浏览器打开，不让其调用 AndroidNative
                if (request.isForMainFrame && url.startsWith("http") && !Constants.isAppOrigin(this@DetailActivity, url)) {
                    // Main-frame http or https links outside the app's H5 origin are handed to
                    // NativeBridge and cancelled here, so those pages never load in this WebView
                    // with AndroidNative attached.
                    NativeBridge.handleOpenUrl(this@DetailActivity, url)
                    return true
                }
                // All other loads continue in this WebView, including subframes and pages from the
                // app's own origin.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d("DetailActivity", "onPageStarted: $url")
                // Injecting at both start and finish ensures the object exists in the new document
                // even when the earlier evaluation ran before the document was replaced. The
                // script's undefined check makes the second run do nothing when the object already
                // exists.
                injectKitSdk(view)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectKitSdk(view)
            }
        }

        // 使用 DetailWebViewJSInterface 桥接类
        wv.addJavascriptInterface(DetailWebViewJSInterface(this), "AndroidNative")
        Log.d("DetailActivity", "AndroidNative 接口已注入")

        // The page's JavaScript can reach AndroidNative because addJavascriptInterface is called
        // before this first load.
        wv.loadUrl(pageUrl)

        layout.addView(wv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        setContentView(layout)
    }

    private fun handleMessage(url: String) {
        try {
            val regex = Regex("[?&]data=([^&]+)")
            val match = regex.find(url)
            if (match != null) {
                val json = Uri.decode(match.groupValues[1])
                val gson = Gson()
                // Gson parses JSON numbers into Double. So "id":5 fails the as? String casts below
                // and falls back to channelId, or to null. Malformed JSON, or JSON that is not an
                // object, throws and ends in the catch block.
                val data: MutableMap<String, Any?> = gson.fromJson(
                    json,
                    Map::class.java
                ) as MutableMap<String, Any?>

                Log.d("DetailActivity", "收到消息: ${data["action"]}")

                // Actions that are not listed, or a missing or non-string action, are ignored
                // without any log beyond the one above.
                when (data["action"] as? String) {
                    "back" -> {
                        // The back action goes through the overridden onBackPressed, so the main
                        // WebView is restored as well.
                        onBackPressed()
                    }
                    "switchTab" -> {
                        // A missing tab defaults to feed; this screen then finishes so that the
                        // main screen with the switched tab is shown.
                        val tab = data["tab"] as? String ?: "feed"
                        NativeBridge.handleSwitchTab(this, tab, webViewManager)
                        // 关闭详情页，返回主页面
                        finish()
                    }
                    "navigateTo" -> {
                        val page = data["page"] as? String
                        // A string id is used first; otherwise channelId is used, and when neither
                        // is a string the navigation receives null.
                        val id = data["id"] as? String ?: data["channelId"] as? String
                        NativeBridge.handleNavigation(this, page, id)
                    }
                    "setTitle" -> {
                        val title = data["title"] as? String ?: ""
                        NativeBridge.handleSetTitle(this, title)
                    }
                    "share" -> {
                        val title = data["title"] as? String ?: ""
                        val summary = data["summary"] as? String ?: ""
                        val href = data["href"] as? String ?: ""
                        NativeBridge.handleShare(this, title, summary, href)
                    }
                    "shareChannel" -> {
                        val title = data["title"] as? String ?: "推荐一个频道"
                        val summary = data["summary"] as? String ?: "快来看看这个频道"
                        val channelId = data["channelId"] as? String ?: ""
                        val baseUrl = Constants.getH5BaseUrl(this)
                        // The shared link points at the channel-detail page on the current H5
                        // base. An absent channelId leaves id= with an empty value.
                        val shareUrl = "$baseUrl/channel-detail.html?id=$channelId"
                        NativeBridge.handleShare(this, title, summary, shareUrl)
                    }
                    "logout" -> {
                        NativeBridge.handleLogout(this, webViewManager)
                    }
                }
            }
        } catch (e: Exception) {
            // Parse or cast failures and exceptions thrown by NativeBridge calls are all logged
            // here rather than crashing the WebView callback.
            Log.e("DetailActivity", "解析消息失败", e)
        }
    }

    /**
     * Serves both the system back and the page's back action. The main WebView is shown before
     * super.onBackPressed, which by default finishes this activity.
     */
    override fun onBackPressed() {
        // 返回主页面的 WebView
        webViewManager.showCurrent()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed only after the activity's own teardown, and only when onCreate
        // got far enough to create it.
        super.onDestroy()
        // 销毁 WebView
        webView?.destroy()
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in pixels, or 0
     * when the resource is not found, which makes the page receive statusBarHeight=0.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Besides choosing the display mode, this lets the window extend into the display cutout on
     * the short edges, but only on API 30 and above.
     */
    private fun enableHighRefreshRate() {
        // 设置窗口层级为覆盖刘海区域，实现沉浸式全屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // Activity.display exists only from API 30; older versions fall back to the window
        // manager's default display.
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        }

        display?.let {
            val supportedModes = it.supportedModes
            // Starting from 60 means only modes strictly faster than 60 Hz are chosen. Modes of
            // 60, 90 and 120 Hz pick 120, and on ties the first mode found is kept. On a 60
            // Hz-only device bestModeId stays 0 and the window is left unchanged.
            var highestRefreshRate = 60f
            var bestModeId = 0

            for (mode in supportedModes) {
                if (mode.refreshRate > highestRefreshRate) {
                    highestRefreshRate = mode.refreshRate
                    bestModeId = mode.modeId
                }
            }

            if (bestModeId != 0) {
                // The attributes copy must be assigned back to window.attributes for the preferred
                // mode to take effect.
                val layoutParams = window.attributes
                layoutParams.preferredDisplayModeId = bestModeId
                window.attributes = layoutParams
                Log.d("DetailActivity", "设置刷新率为: ${highestRefreshRate}Hz")
            }
        }
    }

    /**
     * 注入 kit_sdk JavaScript 对象到 WebView
     */
    private fun injectKitSdk(view: WebView?) {
        // A null view is logged and skipped, so no object is injected for that callback.
        if (view == null) {
            Log.w("DetailActivity", "injectKitSdk: view is null")
            return
        }

        // 仅向应用自身 H5 源的页面提供 token
        val token = if (Constants.isAppOrigin(this, view.url)) cachedToken else ""

        // 注入 kit_sdk 对象，将原生方法暴露给 JavaScript
        val kitSdkCode = """
            (function() {
                console.log('[kit_sdk] 开始注入 window.kit_sdk');
                if (typeof window.kit_sdk === 'undefined') {
                    // 内部存储 token（不暴露在 URL 中）
                    var _token = '${token.replace("\\", "\\\\").replace("'", "\\'")}';
                    
                    window.kit_sdk = {
                        // 获取 token（同步方法）
                        getToken: function() {
                            console.log('[kit_sdk] getToken called, token:', _token ? '存在' : '空');
                            return _token;
                        },
                        // 设置 token（登录成功后调用）
                        setToken: function(token) {
                            console.log('[kit_sdk] setToken called');
                            _token = token || '';
                        },
                        postMessage: function(data) {
                            console.log('[kit_sdk] postMessage called:', data);
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                if (data && data.data) {
                                    AndroidNative.postMessage(JSON.stringify(data.data));
                                } else if (data) {
                                    AndroidNative.postMessage(JSON.stringify(data));
                                }
                            } catch(e) {
                                console.error('[kit_sdk] postMessage error:', e);
                            }
                        },
                        switchTab: function(tab) {
                            console.log('[kit_sdk] switchTab called:', tab);
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                AndroidNative.postMessage(JSON.stringify({action: 'switchTab', tab: tab}));
                            } catch(e) {
                                console.error('[kit_sdk] switchTab error:', e);
                            }
                        },
                        navigateTo: function(page, id) {
                            console.log('[kit_sdk] navigateTo called:', page, id);
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                AndroidNative.postMessage(JSON.stringify({action: 'navigateTo', page: page, id: id || ''}));
                            } catch(e) {
                                console.error('[kit_sdk] navigateTo error:', e);
                            }
                        },
                        back: function() {
                            console.log('[kit_sdk] back called');
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                AndroidNative.postMessage(JSON.stringify({action: 'back'}));
                            } catch(e) {
                                console.error('[kit_sdk] back error:', e);
                            }
                        },
                        setTitle: function(title) {
                            console.log('[kit_sdk] setTitle called:', title);
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                AndroidNative.postMessage(JSON.stringify({action: 'setTitle', title: title || ''}));
                            } catch(e) {
                                console.error('[kit_sdk] setTitle error:', e);
                            }
                        },
                        share: function(data) {
                            console.log('[kit_sdk] share called:', data);
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                AndroidNative.postMessage(JSON.stringify({
                                    action: 'share', 
                                    title: (data && data.title) ? data.title : '', 
                                    summary: (data && data.summary) ? data.summary : '', 
                                    href: (data && data.href) ? data.href : ''
                                }));
                            } catch(e) {
                                console.error('[kit_sdk] share error:', e);
                            }
                        },
                        copyToClipboard: function(text) {
                            console.log('[kit_sdk] copyToClipboard called:', text);
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                AndroidNative.postMessage(JSON.stringify({action: 'copyToClipboard', text: text || ''}));
                            } catch(e) {
                                console.error('[kit_sdk] copyToClipboard error:', e);
                            }
                        },
                        openUrl: function(url) {
                            console.log('[kit_sdk] openUrl called:', url);
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                AndroidNative.postMessage(JSON.stringify({action: 'openUrl', url: url || ''}));
                            } catch(e) {
                                console.error('[kit_sdk] openUrl error:', e);
                            }
                        },
                        logout: function() {
                            console.log('[kit_sdk] logout called');
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                AndroidNative.postMessage(JSON.stringify({action: 'logout'}));
                            } catch(e) {
                                console.error('[kit_sdk] logout error:', e);
                            }
                        },
                        exitApp: function() {
                            console.log('[kit_sdk] exitApp called');
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                AndroidNative.postMessage(JSON.stringify({action: 'exitApp'}));
                            } catch(e) {
                                console.error('[kit_sdk] exitApp error:', e);
                            }
                        }
                    };
                    console.log('[kit_sdk] window.kit_sdk injected successfully');
                } else {
                    console.log('[kit_sdk] window.kit_sdk already exists');
                }
            })();
        """.trimIndent()

        // post queues the evaluation on the view's UI thread after the current client callback
        // returns. The logged result is the script's JSON value, "null" for this function
        // expression.
        view.post {
            view.evaluateJavascript(kitSdkCode) { result ->
                Log.d("DetailActivity", "注入 window.kit_sdk 完成: $result")
            }
        }
    }

}
