/*
 * Hosts a screen whose bottom tabs each own a separate WebView, all stacked in one FrameLayout and
 * kept alive together. onCreate wires the file chooser and window flags, resets and configures the
 * injected WebViewManager, then builds the layout, the WebViews and the tab bar, and shows tab 0.
 * That order matters because the WebViews and tab items go into containers that createLayout
 * creates. Switching tabs changes only alpha and stacking order, following WebViewManager's
 * currentTab, which taps and the pages' switchTab both set. A stored auth token decides whether
 * the push connection is opened.
 */
package com.cylanix.kandao.ui.main

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.cylanix.kandao.R
import com.cylanix.kandao.data.local.PreferencesManager
import com.cylanix.kandao.service.PushService
import com.cylanix.kandao.util.Constants
import com.cylanix.kandao.util.WebViewManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * 主Activity
 * 每个 tab 使用一个独立的 WebView 实例
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Hilt injects these fields during super.onCreate, so nothing may read them before that call
     * returns.
     */
    @Inject
    lateinit var preferencesManager: PreferencesManager

    @Inject
    lateinit var pushService: PushService

    @Inject
    lateinit var webViewManager: WebViewManager

    private lateinit var contentContainer: FrameLayout
    private lateinit var tabBar: LinearLayout
    /**
     * Index into Constants.TAB_LIST of the tab in front; it starts at 0 to match the showTab(0)
     * call in onCreate.
     */
    private var currentTabIndex: Int = 0

    // 四个 WebView 实例，对应四个 tab
    private val webViews: MutableMap<String, WebView> = mutableMapOf()

    // 文件选择回调
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered in onCreate before the activity starts, which registerForActivityResult requires,
     * and launched from the file-chooser callback.
     */
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>

    // Tab 图标 [未选中资源, 选中资源]
    private val tabIcons: Array<Pair<Int, Int>> = arrayOf(
        Pair(R.drawable.feed, R.drawable.feed_active),
        Pair(R.drawable.discover, R.drawable.discover_active),
        Pair(R.drawable.create, R.drawable.create_active),
        Pair(R.drawable.me, R.drawable.me_active)
    )

    // Tab 标签
    private val tabLabels: Array<String> = arrayOf("阅读", "市场", "创作", "我的")

    // HTML 文件名映射
    private val tabFiles: Map<String, String> = mapOf(
        "feed" to "feed.html",
        "discover" to "discover.html",
        "create" to "create.html",
        "me" to "me.html"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 注册文件选择器 launcher
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // A multi-select result arrives in clipData, with one Uri per item, while a single
                // pick arrives in data. For example, three chosen images give an array of three
                // Uris, one image gives an array of one, and a result with no data gives null.
                val data = result.data
                val results = if (data?.clipData != null) {
                    Array(data.clipData!!.itemCount) { i -> data.clipData!!.getItemAt(i).uri }
                } else {
                    data?.data?.let { arrayOf(it) }
                }
                // The pending WebView callback gets exactly one value, and null on cancel tells
                // the page that the chooser closed with nothing picked.
                filePathCallback?.onReceiveValue(results)
            } else {
                filePathCallback?.onReceiveValue(null)
            }
            // Cleared so a later request never sends a second value to a callback that has already
            // been answered.
            filePathCallback = null
        }

        // 启用状态栏沉浸式
        enableHighRefreshRate()
        // NO_LIMITS together with the transparent color lets web content draw under the status
        // bar, which is why the status bar height is passed to WebViewManager.init.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        window.statusBarColor = Color.TRANSPARENT

        // 设置状态栏文字颜色（深色）
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            // The or keeps the flags already set on the decor view and adds dark status bar icons.
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 清理之前可能残留的状态
        webViewManager.destroyAll()

        // 设置 Activity 上下文
        webViewManager.setActivity(this)
        webViewManager.setFileChooserCallback(object : WebViewManager.FileChooserCallback {
            override fun onShowFileChooser(
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ) {
                // 取消之前的回调
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                // Any earlier pending request is answered with null first, so at most one callback
                // is pending at a time.
                this@MainActivity.filePathCallback = filePathCallback

                val intent = fileChooserParams?.createIntent()
                if (intent != null) {
                    fileChooserLauncher.launch(intent)
                } else {
                    // With no intent nothing can be launched, so the request is answered with null
                    // at once and the stored reference is dropped.
                    filePathCallback?.onReceiveValue(null)
                    this@MainActivity.filePathCallback = null
                }
            }
        })

        // 初始化 WebView（传入状态栏与 tab 栏高度）
        val statusBarHeightDp = (getStatusBarHeight() / resources.displayMetrics.density).toInt()
        // This must equal the 49 dp tab bar height that createLayout uses.
        val tabBarHeightDp = 49 // 底部 tab 栏高度 dp
        // Both heights are in dp. A 72 px status bar at density 3.0 becomes 24, and fractions are
        // cut off by toInt.
        webViewManager.init(statusBarHeightDp, tabBarHeightDp)
        webViewManager.preloadToken()

        // Runs before the layout is built, so the synchronous token read delays the first frame.
        initPushService()
        // Must run first, because createAllWebViews adds views to contentContainer and setupTabBar
        // adds views to tabBar, and both are lateinit fields assigned here.
        createLayout()
        createAllWebViews()
        setupTabBar()

        // 显示第一个 tab
        showTab(0)

        // 跟随 WebViewManager 的当前 tab（点击 tab 与页面的 switchTab 都经由它）
        webViewManager.currentTab.observe(this) { tab ->
            val index = Constants.TAB_LIST.indexOf(tab)
            if (index >= 0) switchTab(index)
        }
    }

    /**
     * 创建布局
     */
    private fun createLayout() {
        // 主容器：垂直布局
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        // WebView 容器（占满剩余空间）
        contentContainer = FrameLayout(this).apply {
            // A height of 0 with weight 1 gives the container all the vertical space left after
            // the fixed-height tab bar.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            setBackgroundColor(Color.BLACK)
        }

        // 创建底部 tab 栏
        tabBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (49 * resources.displayMetrics.density).toInt()
            )
            setBackgroundColor(Color.WHITE)
            elevation = 8 * resources.displayMetrics.density
            // Each tab item has weight 1, so a sum of 4 gives each of four items a quarter of the
            // width.
            weightSum = 4f
        }

        mainLayout.addView(contentContainer)
        mainLayout.addView(tabBar)

        setContentView(mainLayout)
    }

    /**
     * 创建所有 WebView 实例
     */
    private fun createAllWebViews() {
        for (tabName in Constants.TAB_LIST) {
            // Tab names with no HTML file are skipped, so webViews can hold fewer entries than
            // TAB_LIST.
            val htmlFile = tabFiles[tabName] ?: continue
            val webView = webViewManager.createWebView(tabName, htmlFile)
            webViews[tabName] = webView

            // 将 WebView 添加到容器中
            contentContainer.addView(webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))

            // 初始状态隐藏
            webView.alpha = 0f
            // Every WebView stays VISIBLE at full size and only alpha hides it. Hidden tabs
            // therefore keep their loaded page while only the front one shows.
            webView.visibility = View.VISIBLE

            Log.d("MainActivity", "创建 WebView: $tabName")
        }
    }

    /**
     * 设置底部 Tab 栏
     */
    private fun setupTabBar() {
        // Item i becomes child i of tabBar, and updateTabBarSelection relies on this when it calls
        // getChildAt(i).
        Constants.TAB_LIST.forEachIndexed { index, tabName ->
            val tabItem = createTabItem(index, tabName)
            tabBar.addView(tabItem)
        }
        updateTabBarSelection(0)
    }

    /**
     * 创建单个 Tab 项
     */
    private fun createTabItem(index: Int, tabName: String): View {
        // The index picks both the icon pair and the label, so TAB_LIST must list tabs in the same
        // order as tabIcons and tabLabels. An index of 4 or more would throw.
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
            )
            gravity = Gravity.CENTER

            val padding = (4 * resources.displayMetrics.density).toInt()
            setPadding(0, padding, 0, padding)

            setOnClickListener {
                // Tapping the tab that is already active does nothing.
                if (currentTabIndex != index) {
                    webViewManager.show(tabName)
                }
            }

            val iconView = ImageView(this@MainActivity).apply {
                val iconSize = (24 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
                setImageResource(tabIcons[index].first)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            addView(iconView)

            val labelView = TextView(this@MainActivity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = (2 * resources.displayMetrics.density).toInt()
                }
                text = tabLabels[index]
                textSize = 10f
                gravity = Gravity.CENTER
                setTextColor(0xFF999999.toInt())
            }
            addView(labelView)

            // The tags let updateTabBarSelection find the icon and label without keeping
            // references to them; each tag carries the item's index.
            iconView.tag = "icon_$index"
            labelView.tag = "label_$index"
        }
    }

    /**
     * 显示指定 tab（初始化时使用）
     */
    private fun showTab(index: Int) {
        val tabName = Constants.TAB_LIST[index]
        // If the tab has no WebView, nothing changes, neither currentTabIndex nor the highlight.
        val webView = webViews[tabName] ?: return

        webView.alpha = 1f
        // bringToFront moves the view to the end of the FrameLayout's children, so it draws over
        // the transparent full-size WebViews beneath it.
        webView.bringToFront()

        currentTabIndex = index
        updateTabBarSelection(index)

        Log.d("MainActivity", "显示 tab: $tabName")
    }

    /**
     * 切换 Tab
     */
    private fun switchTab(newIndex: Int) {
        if (newIndex == currentTabIndex) return

        val oldTabName = Constants.TAB_LIST[currentTabIndex]
        val newTabName = Constants.TAB_LIST[newIndex]

        val oldWebView = webViews[oldTabName]
        val newWebView = webViews[newTabName]

        // If either WebView is missing, the code falls back to showTab, which leaves the old
        // view's alpha unchanged.
        if (oldWebView == null || newWebView == null) {
            showTab(newIndex)
            return
        }

        // 直接切换 alpha
        newWebView.alpha = 1f
        newWebView.bringToFront()

        // The old view is hidden only by alpha. It stays VISIBLE and keeps its page.
        oldWebView.alpha = 0f

        currentTabIndex = newIndex
        updateTabBarSelection(newIndex)

        Log.d("MainActivity", "切换 tab: $oldTabName -> $newTabName")
    }

    /**
     * 更新底部 Tab 栏选中状态
     */
    private fun updateTabBarSelection(selectedIndex: Int) {
        for (i in Constants.TAB_LIST.indices) {
            // The safe cast and the ?. chains turn the loop into a no-op for children that don't
            // exist yet.
            val tabItem = tabBar.getChildAt(i) as? LinearLayout
            val iconView = tabItem?.findViewWithTag<ImageView>("icon_$i")
            val labelView = tabItem?.findViewWithTag<TextView>("label_$i")

            if (i == selectedIndex) {
                iconView?.setImageResource(tabIcons[i].second)
                labelView?.setTextColor(0xFF1E293B.toInt())
                // Fake bold emboldens the paint without a bold typeface. It is switched off for
                // every other tab, so only the selected label looks bold.
                labelView?.paint?.isFakeBoldText = true
            } else {
                iconView?.setImageResource(tabIcons[i].first)
                labelView?.setTextColor(0xFF999999.toInt())
                labelView?.paint?.isFakeBoldText = false
            }
        }
    }

    /**
     * 初始化推送服务
     */
    private fun initPushService() {
        // runBlocking blocks the calling main thread until the token read returns, and the
        // connection starts only when a token exists.
        val token = kotlinx.coroutines.runBlocking {
            preferencesManager.getAuthTokenSync()
        }
        if (token != null) {
            pushService.connect()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses every WebView, not just the one in front.
        webViews.values.forEach { it.onPause() }
    }

    override fun onResume() {
        super.onResume()
        // 恢复所有 WebView
        webViews.values.forEach {
            it.onResume()
            // 确保 WebView 可见
            it.visibility = View.VISIBLE
        }
        // 恢复当前 tab 的 WebView 到前台
        val currentTabName = Constants.TAB_LIST[currentTabIndex]
        // Reapplies the alpha rule so that exactly the current tab is opaque after resuming.
        webViews.forEach { (name, webView) ->
            webView.alpha = if (name == currentTabName) 1f else 0f
        }
        webViews[currentTabName]?.bringToFront()

        val token = kotlinx.coroutines.runBlocking {
            preferencesManager.getAuthTokenSync()
        }
        // Connects only when a token exists and the state is not Connected, so resuming a
        // connected session does not call connect again.
        if (token != null && pushService.connectionState.value !is PushService.ConnectionState.Connected) {
            pushService.connect()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops only this activity's references to the WebViews.
        webViews.clear()
        // 清除 WebViewManager 中的 Activity 引用
        webViewManager.clearActivityIfMatch(this)
        webViewManager.clearFileChooserCallbackIfMatch(this)
    }

    /**
     * 获取状态栏高度
     */
    private fun getStatusBarHeight(): Int {
        // The platform dimen is looked up by name. An id of 0 means it was not found, and then 0
        // px is returned, so the status bar offset becomes 0 dp.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * 启用高刷新率屏幕支持
     */
    private fun enableHighRefreshRate() {
        // 允许内容延伸到刘海区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // SHORT_EDGES lets the window extend into a display cutout on the short edges of the
            // screen.
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // Android 11+ 获取显示模式
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Uses Activity.display on Android 11 and later, and the deprecated defaultDisplay
            // before that.
            display
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        }

        display?.let {
            val supportedModes = it.supportedModes
            // Starting at 60 means only modes faster than 60 Hz are chosen, and the first mode
            // wins a tie. For modes of 60, 90 and 120 Hz, the 120 Hz id is picked. If every mode
            // is 60 Hz, bestModeId stays 0 and the window is left as it is.
            var maxRefreshRate = 60f
            var bestModeId = 0

            for (mode in supportedModes) {
                if (mode.refreshRate > maxRefreshRate) {
                    maxRefreshRate = mode.refreshRate
                    bestModeId = mode.modeId
                }
            }

            if (bestModeId != 0) {
                // Assigning window.attributes back is what applies the change to the window;
                // changing the returned copy alone would not.
                window.attributes = window.attributes.apply {
                    preferredDisplayModeId = bestModeId
                }
                Log.d("MainActivity", "设置刷新率为: ${maxRefreshRate}Hz, modeId: $bestModeId")
            }
        }
    }
}
