package com.cylanix.kandao.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.cylanix.kandao.data.local.PreferencesManager
import com.google.gson.Gson

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.runBlocking

/**
 * WebView 管理器
 * 预加载、显示/隐藏、复用多个 WebView（包括 login.html）
 */
@Singleton
class WebViewManager @Inject constructor(
    private val context: Context,
    private val preferencesManager: PreferencesManager
) {
    /**
     * Receives the file picker requests that the WebChromeClient below forwards unchanged, along
     * with the filePathCallback the page is waiting on.
     */
    interface FileChooserCallback {
        fun onShowFileChooser(
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        )
    }
    
    private val TAG = "WebViewManager"
    
    // WebView 缓存
    private val webViews = ConcurrentHashMap<String, WebView>()
    
    // WebView 配置缓存
    private val webViewConfigs = ConcurrentHashMap<String, WebViewConfig>()
    
    // 当前显示的 WebView
    private val _currentTab = MutableLiveData<String>()
    /**
     * Read-only view of the shown tab. Writes go through postValue, so a reader on the main thread
     * still sees the old value until the posted update runs.
     */
    val currentTab: LiveData<String> = _currentTab
    
    // 状态栏高度
    private var statusBarHeight: Int = 0
    private var tabBarHeight: Int = 0
    
    // WebView 数据类
    data class WebViewConfig(
        val htmlFile: String,
        val tabName: String
    )
    
    // 缓存的 token
    @Volatile
    private var cachedToken: String = ""
    
    /**
     * 预加载 token（应在后台线程调用）
     */
    fun preloadToken() {
        // runBlocking blocks the calling thread until the preference read returns, and null
        // becomes "". The field is @Volatile, so a script built later on the main thread sees the
        // value written here.
        cachedToken = runBlocking { preferencesManager.getAuthTokenSync() ?: "" }
        // Logs only whether a token exists, never its content.
        Log.d(TAG, "预加载 token: ${if (cachedToken.isNotEmpty()) "存在" else "空"}")
    }
    
    // Activity 弱引用与文件选择回调（用于处理文件选择等 Activity 相关操作）
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Held strongly, unlike the Activity. It is released only by setFileChooserCallback(null) or
     * clearFileChooserCallbackIfMatch.
     */
    private var fileChooserCallback: FileChooserCallback? = null
    
    fun setActivity(activity: Activity?) {
        // A weak reference, so this singleton does not keep a destroyed Activity alive. Passing
        // null drops the reference.
        activityRef = if (activity != null) WeakReference(activity) else null
    }
    
    /**
     * 当指定 Activity 被销毁时，清理其引用（用于 Activity 退出时）
     */
    fun clearActivityIfMatch(activity: Activity) {
        // Compares by identity, so an old Activity being destroyed does not clear a newer one that
        // has already registered.
        if (activityRef?.get() === activity) {
            activityRef = null
        }
    }
    
    /**
     * 清理 fileChooserCallback（用于 Activity 销毁时）
     */
    fun clearFileChooserCallbackIfMatch(activity: Activity) {
        // Also clears when the reference is empty or its Activity is gone. If clearActivityIfMatch
        // ran first, activityRef is null, get() yields null and the callback is still released.
        if (activityRef?.get() === activity || activityRef?.get() == null) {
            fileChooserCallback = null
        }
    }
    
    /**
     * 初始化
     */
    fun init(statusBarHeight: Int, tabBarHeight: Int) {
        // Only WebViews created after this call carry the height in their URL. Earlier ones keep
        // statusBarHeight=0 until reloadAll rebuilds their URLs.
        this.statusBarHeight = statusBarHeight
        this.tabBarHeight = tabBarHeight
        Log.d(TAG, "初始化完成: statusBarHeight=$statusBarHeight, tabBarHeight=$tabBarHeight")
    }
    
    /**
     * 注入 window.kit_sdk 到 WebView
     */
    private fun injectKitSdk(view: WebView?) {
        // Client callbacks pass a nullable view, so there is nothing to inject into.
        if (view == null) {
            Log.w(TAG, "injectKitSdk: view is null")
            return
        }
        
        // The token is read when the script is built, so later updates reach only later
        // injections. Backslashes are escaped before quotes so the added escapes are not doubled:
        // a'b becomes a\'b inside the single-quoted literal. The typeof guard makes a second
        // injection into the same window do nothing, which keeps a token set through setToken.
        // Each method sends a JSON string to AndroidNative.postMessage. postMessage sends
        // data.data when present, and loginSuccess falls back to the stored _token and the tab
        // 'feed'.
        val js = """
            (function() {
                console.log('[kit_sdk] 开始注入 window.kit_sdk');
                if (typeof window.kit_sdk === 'undefined') {
                    // 内部存储 token（不暴露在 URL 中）
                    var _token = '${cachedToken.replace("\\", "\\\\").replace("'", "\\'")}';
                    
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
                        },
                        loginSuccess: function(token, tab) {
                            // 如果没传 token，使用内部存储的 _token（H5 通过 setToken 设置的）
                            var actualToken = token || _token || '';
                            console.log('[kit_sdk] loginSuccess called, actualToken:', actualToken ? '存在(' + actualToken.length + '字符)' : '空', 'tab:', tab);
                            try {
                                if (typeof AndroidNative === 'undefined') {
                                    console.error('[kit_sdk] AndroidNative is undefined!');
                                    return;
                                }
                                AndroidNative.postMessage(JSON.stringify({
                                    action: 'loginSuccess', 
                                    token: actualToken, 
                                    tab: tab || 'feed'
                                }));
                            } catch(e) {
                                console.error('[kit_sdk] loginSuccess error:', e);
                            }
                        }
                    };
                    console.log('[kit_sdk] window.kit_sdk injected successfully');
                } else {
                    console.log('[kit_sdk] window.kit_sdk already exists');
                }
            })();
        """.trimIndent()
        
        // 在 View 所在线程执行注入脚本
        view.post {
            // evaluateJavascript must run on the view's thread, so the call is queued through post
            // rather than run on the caller's thread.
            view.evaluateJavascript(js) { result ->
                Log.d(TAG, "注入 window.kit_sdk 完成: $result")
            }
        }
    }
    
    /**
     * 创建 WebView
     * @param tabName Tab 名称（feed/discover/create/me/login）
     * @param htmlFile HTML 文件名
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun createWebView(tabName: String, htmlFile: String): WebView {
        // An existing tab is returned as is, and htmlFile is ignored, so creating the same tab
        // with another file keeps the first page.
        if (webViews.containsKey(tabName)) {
            Log.d(TAG, "$tabName 已存在，返回现有实例")
            return webViews[tabName]!!
        }
        
        // 构建 URL
        val h5BaseUrl = Constants.getH5BaseUrl(context)
        // With statusBarHeight 24 and htmlFile feed.html, this gives
        // <base>/feed.html?statusBarHeight=24. reloadAll builds the URL the same way.
        val url = "$h5BaseUrl/$htmlFile?statusBarHeight=$statusBarHeight"
        
        // 创建 WebView
        val webView = WebView(context).apply {
            // 配置 WebView
            settings.apply {
                // JavaScript must be on for the kit_sdk injection and the AndroidNative bridge to
                // work. DOM storage and database support back the page's web storage.
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                
                // 设置布局
                loadWithOverviewMode = true
                useWideViewPort = true
                
                // 设置混合内容模式（允许 HTTPS 和 HTTP 混合）
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                
                // 允许文件访问
                allowFileAccess = true
                allowContentAccess = true
            }
            
            // 设置背景色为黑色（避免白屏）
            setBackgroundColor(Color.BLACK)
            
            // 设置 WebViewClient
            webViewClient = object : WebViewClient() {
                // Returning true stops the WebView from loading the URL itself. Returning false
                // lets it navigate.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Without a request URL, the WebView handles the navigation normally.
                    val url = request?.url?.toString() ?: return false
                    
                    // 拦截 uniview:// 开头的消息（data 参数）
                    if (url.startsWith("uniview://")) {
                        // Messages arrive as a navigation whose data query parameter carries JSON.
                        // The navigation is consumed, so the page stays where it is.
                        handleMessage(tabName, url)
                        return true
                    }
                    
                    // 应用 H5 源以外的网页交给浏览器打开，不让其拿到 token 和 AndroidNative
                    if (request.isForMainFrame && url.startsWith("http") && !Constants.isAppOrigin(context, url)) {
                        // Only top-level navigations starting with "http", which covers http and
                        // https, to a non-app origin are sent to the openUrl action, which opens
                        // them with ACTION_VIEW. Subframe loads and other schemes fall through to
                        // the WebView.
                        handleAction(tabName, mapOf("action" to "openUrl", "url" to url))
                        return true
                    }
                    
                    // App-origin pages and every other URL load inside this WebView.
                    return false
                }
                
                // Injection runs both here and in onPageStarted. Whichever call finds kit_sdk
                // already defined leaves it as it is.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d(TAG, "$tabName onPageFinished: $url")
                    // 注入 window.kit_sdk
                    injectKitSdk(view)
                }
                
                // Injecting early lets scripts that run before the load finishes find
                // window.kit_sdk.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Log.d(TAG, "$tabName onPageStarted: $url")
                    // 在页面加载开始时就注入 window.kit_sdk
                    injectKitSdk(view)
                }
                
                // Only logged. The WebView shows whatever it renders for the failed request.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    Log.e(TAG, "$tabName onReceivedError: ${error?.description}, url: ${request?.url}")
                }
                
                // HTTP error statuses are logged with the request URL and nothing else changes.
                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    Log.e(TAG, "$tabName onReceivedHttpError: ${errorResponse?.statusCode}, url: ${request?.url}")
                }
            }
            
            // 设置 WebChromeClient
            webChromeClient = object : WebChromeClient() {
                // Page console output, including the kit_sdk traces, goes to logcat at debug
                // level. Returning true marks each message as handled.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    Log.d(TAG, consoleMessage?.message().toString())
                    return true
                }
                
                // Looks for a host Activity first through the weak reference, then by unwrapping
                // the view's context, then the injected context.
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    // 优先使用弱引用的 Activity，如果不可用则尝试从 View context 获取
                    var activity = activityRef?.get()
                    if (activity == null) {
                        activity = getActivityFromContext(view?.context ?: context)
                    }
                    
                    // Without a usable Activity, the alert is confirmed right away so the page's
                    // alert() call returns instead of waiting.
                    if (activity == null || activity.isFinishing) {
                        // 如果无法获取 Activity 或 Activity 正在销毁，直接返回默认行为
                        result?.confirm()
                        return true
                    }
                    
                    return try {
                        // Dialogs must be built on the main thread. From any other thread the same
                        // dialog is queued through runOnUiThread.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            AlertDialog.Builder(activity)
                                .setTitle("提示")
                                .setMessage(message ?: "")
                                .setPositiveButton("确定") { _, _ ->
                                    result?.confirm()
                                }
                                .setCancelable(false)
                                .setOnDismissListener { _ ->
                                    result?.confirm()
                                }
                                .show()
                        } else {
                            activity.runOnUiThread {
                                AlertDialog.Builder(activity)
                                    .setTitle("提示")
                                    .setMessage(message ?: "")
                                    .setPositiveButton("确定") { _, _ ->
                                        result?.confirm()
                                    }
                                    .setCancelable(false)
                                    .setOnDismissListener { _ ->
                                        result?.confirm()
                                    }
                                    .show()
                            }
                        }
                        // true tells the WebView that this client will complete the JsResult.
                        true
                    } catch (e: Exception) {
                        // If showing the dialog throws, the alert is still confirmed so the script
                        // is not left blocked.
                        Log.e(TAG, "Failed to show alert dialog", e)
                        result?.confirm()
                        true
                    }
                }
                
                // Same Activity lookup as onJsAlert, but the dialog is built on the calling
                // thread.
                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    // 优先使用弱引用的 Activity，如果不可用则尝试从 View context 获取
                    var activity = activityRef?.get()
                    if (activity == null) {
                        activity = getActivityFromContext(view?.context ?: context)
                    }
                    
                    // With no Activity, cancelling makes the page's confirm() return false.
                    if (activity == null || activity.isFinishing) {
                        result?.cancel()
                        return true
                    }
                    
                    // OK confirms, so confirm() returns true. Cancel and dismissal cancel, so it
                    // returns false. The dialog cannot be cancelled by touching outside it.
                    AlertDialog.Builder(activity)
                        .setTitle("确认")
                        .setMessage(message ?: "")
                        .setPositiveButton("确定") { _, _ ->
                            result?.confirm()
                        }
                        .setNegativeButton("取消") { _, _ ->
                            result?.cancel()
                        }
                        .setCancelable(false)
                        .setOnDismissListener { _ ->
                            result?.cancel()
                        }
                        .show()
                    
                    return true
                }
                
                // Shows a text field prefilled with defaultValue. With no Activity the prompt is
                // cancelled, so prompt() returns null.
                override fun onJsPrompt(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    defaultValue: String?,
                    result: JsPromptResult?
                ): Boolean {
                    // 优先使用弱引用的 Activity，如果不可用则尝试从 View context 获取
                    var activity = activityRef?.get()
                    if (activity == null) {
                        activity = getActivityFromContext(view?.context ?: context)
                    }
                    
                    if (activity == null || activity.isFinishing) {
                        result?.cancel()
                        return true
                    }
                    
                    // The field is created per prompt and read only when OK is pressed. Its text
                    // becomes the return value of prompt().
                    val editText = EditText(activity)
                    editText.setText(defaultValue ?: "")
                    
                    AlertDialog.Builder(activity)
                        .setTitle("输入")
                        .setMessage(message ?: "")
                        .setView(editText)
                        .setPositiveButton("确定") { _, _ ->
                            result?.confirm(editText.text.toString())
                        }
                        .setNegativeButton("取消") { _, _ ->
                            result?.cancel()
                        }
                        .setCancelable(false)
                        .setOnDismissListener { _ ->
                            result?.cancel()
                        }
                        .show()
                    
                    return true
                }
                
                // Hands the request to the callback set through setFileChooserCallback and reports
                // it as handled.
                override fun onShowFileChooser(
                    view: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    fileChooserCallback?.onShowFileChooser(filePathCallback, fileChooserParams)
                    return true
                }
            }
            
            // 添加 JavascriptInterface
            addJavascriptInterface(WebViewJSInterface(tabName, this@WebViewManager), "AndroidNative")
            // The bridge object is registered under the name AndroidNative, which every kit_sdk
            // method checks for. It is added before loadUrl, so it exists before the page's
            // scripts run.
            Log.d(TAG, "$tabName AndroidNative 接口已注入")
            
            // 设置可见性和透明度
            visibility = View.VISIBLE
            // Only the login tab is opaque from creation. Other tabs start VISIBLE at alpha 0, so
            // they lay out and load without drawing anything.
            alpha = if (tabName == "login") 1f else 0f
            
            // 添加到缓存
            webViews[tabName] = this
            // Both maps are filled before loading starts. webViewConfigs keeps the htmlFile so
            // reloadAll can rebuild the URL later.
            webViewConfigs[tabName] = WebViewConfig(htmlFile, tabName)
            
            // 设置标签
            tag = tabName
            
            // The view is not attached yet, so the later logs show a null parent and a size of 0
            // by 0.
            Log.d(TAG, "创建 $tabName WebView 成功")
            Log.d(TAG, "加载 URL: $url")
            Log.d(TAG, "WebView visibility: $visibility, alpha: $alpha")
            Log.d(TAG, "WebView parent: $parent")
            Log.d(TAG, "WebView width: $width, height: $height")
            
            // 设置全屏布局参数
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            
            // 加载页面
            loadUrl(url)
        }
        
        // The returned view is not attached to any parent. The caller must add it to a container,
        // and layoutParams above already asks it to fill that container.
        return webView
    }
    
    /**
     * 预加载所有 WebView
     */
    fun preloadAll() {
        // Uses the same file mapping as show(). Any name in TAB_LIST other than the four mapped
        // tabs is skipped, and tabs that already exist are returned unchanged by createWebView.
        Constants.TAB_LIST.forEach { tabName ->
            val htmlFile = when (tabName) {
                "feed" -> "feed.html"
                "discover" -> "discover.html"
                "create" -> "create.html"
                "me" -> "me.html"
                else -> null
            }
            // A null htmlFile means the tab has no preloadable page.
            if (htmlFile != null) {
                createWebView(tabName, htmlFile)
            }
        }
        Log.d(TAG, "预加载完成")
    }
    
    /**
     * 显示指定 WebView
     * @param tabName Tab 名称
     */
    fun show(tabName: String) {
        // Creates the tab if needed, hides every cached view, then makes the target VISIBLE and
        // records it as current.
        Log.d(TAG, "show($tabName), current: ${_currentTab.value}")
        
        // 如果 WebView 不存在，先创建
        if (!webViews.containsKey(tabName)) {
            // "login" is not in this mapping, so show("login") works only if a login WebView was
            // created beforehand. Otherwise the method logs and returns without changing any
            // state.
            val htmlFile = when (tabName) {
                "feed" -> "feed.html"
                "discover" -> "discover.html"
                "create" -> "create.html"
                "me" -> "me.html"
                else -> null
            }
            if (htmlFile != null) {
                createWebView(tabName, htmlFile)
            } else {
                Log.w(TAG, "$tabName 对应的 htmlFile 不存在")
                return
            }
        }
        
        // 隐藏所有 WebView
        webViews.forEach { (tab, view) ->
            view.visibility = View.GONE
            // Every cached view is hidden, including the target, which is made visible again just
            // below.
            Log.d(TAG, "隐藏 WebView: $tab")
        }
        
        // 显示目标 WebView
        webViews[tabName]?.let { view ->
            view.visibility = View.VISIBLE
            
            // The old tab is saved before the switch. Because postValue is asynchronous,
            // getCurrentTabValue() right after show("me") may still return the previous tab.
            previousTab = _currentTab.value
            _currentTab.postValue(tabName)
            Log.d(TAG, "切换到 $tabName, visibility: ${view.visibility}, url: ${view.url}")
            
            // 确保父容器也可见
            val parent = view.parent
            // Showing the WebView alone would have no effect if its container had been hidden.
            if (parent is ViewGroup) {
                parent.visibility = View.VISIBLE
            }
        } ?: run {
            Log.w(TAG, "$tabName 不存在，无法显示")
        }
    }
    
    /**
     * 隐藏所有 WebView
     */
    fun hideAll() {
        
        // 保存上一个可见的 tab
        if (_currentTab.value != null) {
            // _currentTab is left as it is, so showCurrent still prefers it and previousTab only
            // matters once the current tab is cleared.
            previousTab = _currentTab.value
        }
        
        webViews.forEach { (_, view) ->
            view.visibility = View.GONE
        }
        
        Log.d(TAG, "hideAll, currentTab: ${_currentTab.value}, previousTab: $previousTab")
    }
    
    /**
     * Written by show and hideAll and cleared by destroyAll. It is the second choice in
     * showCurrent.
     */
    private var previousTab: String? = null
    
    /**
     * 显示当前 WebView（根据 currentTab 或 previousTab）
     */
    fun showCurrent() {
        // If destroy() has cleared the current tab, the previous one is shown. After destroyAll
        // both are null, so "feed" is chosen and show() recreates it.
        val targetTab = _currentTab.value ?: previousTab ?: "feed"
        Log.d(TAG, "showCurrent: $targetTab")
        show(targetTab)
    }
    
    /**
     * 获取当前 Tab 名称
     */
    fun getCurrentTabValue(): String? = _currentTab.value
    
    /**
     * 获取 WebView
     */
    fun get(tabName: String): WebView? {
        // Returns null for a tab that has not been created. Unlike show(), it never creates one.
        return webViews[tabName]
    }
    
    /**
     * 重新加载 WebView
     */
    fun reload(tabName: String) {
        // Reloads whatever URL the view is on now, including in-page navigation. Unknown tabs are
        // ignored.
        webViews[tabName]?.reload()
    }
    
    /**
     * 重新加载所有 WebView
     */
    fun reloadAll() {
        // Rebuilds each start URL from the current base URL and statusBarHeight, so height changes
        // made after creation take effect. Any navigation the page had done is discarded.
        webViewConfigs.forEach { (tabName, config) ->
            val h5BaseUrl = Constants.getH5BaseUrl(context)
            val url = "$h5BaseUrl/${config.htmlFile}?statusBarHeight=$statusBarHeight"
            webViews[tabName]?.loadUrl(url)
        }
    }
    
    /**
     * 销毁 WebView
     * @param tabName Tab 名称
     */
    fun destroy(tabName: String) {
        // Removing both map entries lets a later show() recreate the tab from scratch, for the
        // four mapped tabs.
        webViews[tabName]?.destroy()
        webViews.remove(tabName)
        webViewConfigs.remove(tabName)
        
        // Clears the current tab only when it is the one destroyed. previousTab is kept for
        // showCurrent.
        if (_currentTab.value == tabName) {
            _currentTab.postValue(null)
        }
    }
    
    /**
     * 销毁所有 WebView
     */
    fun destroyAll() {
        // Each view is detached, stopped and then destroyed, in that order.
        Log.d(TAG, "destroyAll")
        
        // 停止所有 WebView 的加载并从父容器移除
        webViews.forEach { (_, view) ->
            // 从父容器移除
            val parent = view.parent
            if (parent is ViewGroup) {
                // The view is detached before destroy() so no container keeps a destroyed WebView.
                parent.removeView(view)
            }
            // 停止加载
            view.stopLoading()
            // 销毁 WebView
            view.destroy()
        }
        
        // With both maps empty, the next show or createWebView builds fresh instances.
        webViews.clear()
        webViewConfigs.clear()
        // Resetting both tab records makes showCurrent fall back to "feed".
        _currentTab.postValue(null)
        previousTab = null
    }
    
    /**
     * 处理 WebView 消息
     * 从 URL 中解析 data 参数并处理消息
     */
    private fun handleMessage(tabName: String, url: String) {
        // Takes the first data= parameter up to the next &, percent-decodes it and parses it as a
        // JSON object. For example, data=%7B%22action%22%3A%22back%22%7D gives {"action":"back"}.
        try {
            // 从 URL 中提取 data 参数
            val dataMatch = Regex("[?&]data=([^&]+)").find(url)
            // A URL without a data parameter is dropped without a log.
            if (dataMatch != null) {
                val encodedData = dataMatch.groupValues[1]
                val decodedData = Uri.decode(encodedData)
                // Gson maps JSON numbers to Double in an untyped Map, so fields read below with
                // as? String only accept JSON strings. Malformed JSON throws and is logged by the
                // catch.
                val data = Gson().fromJson(decodedData, Map::class.java)
                
                // 将 Map<*, *> 转换为 Map<String, Any?>
                val typedData: Map<String, Any?> = data.entries.associateBy(
                    { it.key.toString() },
                    { it.value }
                )
                
                Log.d(TAG, "handleMessage: ${typedData["action"]} from $tabName")
                handleAction(tabName, typedData)
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析消息失败", e)
        }
    }
    
    /**
     * 处理 H5 页面发送的 postMessage 消息
     */
    fun handleAction(tabName: String, data: Map<String, Any?>) {
        // A missing or non-string action returns before anything is posted.
        val action = data["action"] as? String ?: return
        
        // 在主线程处理
        Handler(Looper.getMainLooper()).post {
            // 需要 Activity 的操作优先使用当前 Activity
            val host = activityRef?.get() ?: context
            // The handler runs on the main thread, because JavascriptInterface calls arrive on a
            // WebView background thread and several actions touch the UI. Unknown actions fall
            // through without effect.
            when (action) {
                "switchTab" -> {
                    // A missing tab defaults to "feed".
                    val tab = data["tab"] as? String ?: "feed"
                    NativeBridge.handleSwitchTab(context, tab, this)
                }
                "navigateTo" -> {
                    val page = data["page"] as? String
                    // When "id" is absent or not a string, "channelId" is used.
                    val id = data["id"] as? String ?: data["channelId"] as? String
                    handleNavigate(tabName, page, id)
                }
                "back" -> {
                    NativeBridge.handleBack(host)
                }
                "setTitle" -> {
                    val title = data["title"] as? String ?: ""
                    NativeBridge.handleSetTitle(host, title)
                }
                "share" -> {
                    val title = data["title"] as? String ?: ""
                    val summary = data["summary"] as? String ?: ""
                    val href = data["href"] as? String ?: ""
                    NativeBridge.handleShare(host, title, summary, href)
                }
                "copyToClipboard" -> {
                    val text = data["text"] as? String ?: ""
                    // If the clipboard service is unavailable, the copy is skipped silently.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(ClipData.newPlainText("text", text))
                }
                "openUrl" -> {
                    val url = data["url"] as? String
                    // A message without a url string does nothing.
                    if (url != null) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // 非 Activity 的 context 需要 NEW_TASK；没有应用能打开的链接只记日志
                        if (host !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            host.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Log.e(TAG, "打开 URL 失败", e)
                        }
                    }
                }
                "logout" -> {
                    // The manager is passed along so the logout handling can act on the cached
                    // WebViews.
                    NativeBridge.handleLogout(context, this)
                }
                "loginSuccess" -> {
                    // token may be null when the page omits it. The kit_sdk loginSuccess always
                    // sends one, falling back to "".
                    val token = data["token"] as? String
                    val tab = data["tab"] as? String ?: "feed"
                    NativeBridge.handleLoginSuccess(context, token, tab)
                }
                "exitApp" -> {
                    // Prefers the live Activity, otherwise passes the injected context.
                    val activity = activityRef?.get()
                    if (activity != null) {
                        NativeBridge.handleExitApp(activity)
                    } else {
                        NativeBridge.handleExitApp(context)
                    }
                }
            }
        }
    }
    
    /**
     * 处理导航请求
     */
    private fun handleNavigate(tabName: String, page: String?, id: String?) {
        // Prefers an Activity so navigation can start screens without extra flags. A missing id
        // becomes "".
        val activityContext = getActivityContext()
        if (activityContext != null) {
            NativeBridge.handleNavigation(activityContext, page, id ?: "")
        } else {
            // 如果无法获取 Activity，尝试使用 Context（可能无法启动 Activity）
            NativeBridge.handleNavigation(context, page, id ?: "")
        }
    }
    
    /**
     * 获取可用的 Activity
     */
    private fun getActivityContext(): Activity? {
        // 首先尝试从弱引用中获取
        return activityRef?.get() ?: run {
            // 如果没有弱引用，检查注入的 Context 是否为 Activity
            if (context is Activity) {
                // Reached only when the weak reference is empty and the injected context is itself
                // an Activity.
                context
            } else {
                // Application context 不是 Activity，无法从中获取
                null
            }
        }
    }
    
    /**
     * 从 View 的 context 中获取 Activity
     */
    private fun getActivityFromContext(contextOrView: Context?): Activity? {
        // Unwraps ContextWrapper layers until an Activity appears, a non-wrapper is reached, or 10
        // steps pass. A ContextThemeWrapper around an Activity resolves in one step.
        if (contextOrView == null) return null
        
        // 如果直接就是 Activity，返回
        if (contextOrView is Activity) return contextOrView
        
        // 如果是 ContextWrapper，逐层获取 base context（最多 10 层）
        var ctx = contextOrView
        var depth = 0
        while (ctx is ContextWrapper && depth < 10) {
            ctx = ctx.baseContext
            if (ctx is Activity) return ctx
            depth++
        }
        
        return null
    }
    
    /**
     * Passing null unregisters the current callback.
     */
    fun setFileChooserCallback(callback: FileChooserCallback?) {
        fileChooserCallback = callback
    }
    
    /**
     * 更新缓存的 token
     */
    fun updateCachedToken(token: String) {
        // Affects only scripts built by later injections. A page that already has kit_sdk keeps
        // its old _token until it loads again, because the guard skips re-injection.
        cachedToken = token
    }
    
    /**
     * 供 JS 调用的 AndroidNative 接口
     */
    inner class WebViewJSInterface(
        private val tabName: String,
        private val manager: WebViewManager
    ) {
        /**
         * Called by page scripts on a WebView background thread. The parsed message is handed to
         * handleAction, which moves the work to the main thread.
         */
        @JavascriptInterface
        fun postMessage(message: String) {
            // 消息可能包含 token，只记录长度
            Log.d(TAG, "$tabName 收到 JS 消息，长度: ${message.length}")
            try {
                val gson = Gson()
                // If the page passes data.data as a string such as {"action":"back"},
                // JSON.stringify wraps it in quotes. This step removes that outer layer before the
                // object is parsed.
                var json = message.trim()
                // 消息可能被再次序列化为 JSON 字符串，先解包
                if (json.startsWith("\"") && json.endsWith("\"")) {
                    json = gson.fromJson(json, String::class.java)
                }
                // Anything that is not a JSON object throws here and is logged by the catch.
                val data = gson.fromJson(json, Map::class.java)
                
                // 将 Map<*, *> 转换为 Map<String, Any?>
                val typedData: Map<String, Any?> = data.entries.associateBy(
                    { it.key.toString() },
                    { it.value }
                )
                
                Log.d(TAG, "$tabName 处理 action: ${typedData["action"] as? String}")
                manager.handleAction(tabName, typedData)
            } catch (e: Exception) {
                Log.e(TAG, "$tabName 处理 JS 消息失败", e)
                Log.e(TAG, "消息长度: ${message.length}", e)
            }
        }
    }
}
