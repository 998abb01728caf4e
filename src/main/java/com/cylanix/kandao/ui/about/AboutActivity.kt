/*
 * Shows the app's version details and agreement links, offers a WebView cache wipe, and hides a
 * developer-mode entry behind repeated taps on the version row. onCreate sets up an edge-to-edge
 * transparent status bar, pads the toolbar to match it, then wires each row's click handler. Reads
 * and writes of the developer base URL go through the injected PreferencesManager inside the
 * main-thread scope. Saving or clearing that URL restarts MainActivity in a fresh task and
 * finishes this screen. The scope and versionClickCount are shared between the click handlers,
 * checkDevMode and the dialog.
 */
package com.cylanix.kandao.ui.about

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.cylanix.kandao.BuildConfig
import com.cylanix.kandao.R
import com.cylanix.kandao.data.local.PreferencesManager
import com.cylanix.kandao.ui.main.MainActivity
import com.cylanix.kandao.util.Constants

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 关于页面
 * 显示应用版本信息、协议链接，开发者模式入口
 */
@AndroidEntryPoint(AppCompatActivity::class)
class AboutActivity : Hilt_AboutActivity() {

    /**
     * Hilt fills this field during super.onCreate, so it must not be used before that call.
     */
    @Inject
    lateinit var preferencesManager: PreferencesManager

    /**
     * Counts taps on the version row; reaching 5 opens the developer dialog and resets it to 0.
     */
    private var versionClickCount = 0
    /**
     * This scope is bound to the main thread and is cancelled in onDestroy, so coroutines launched
     * here can still run after finish() until the activity is destroyed.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableHighRefreshRate()

        // FLAG_LAYOUT_NO_LIMITS lets the layout extend under the status bar, which is why the
        // toolbar gets extra top padding below; LIGHT_STATUS_BAR switches the status bar icons to
        // a dark colour on the transparent bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        setContentView(R.layout.activity_about)

        val toolbar = findViewById<View>(R.id.toolbar)
        val statusBarHeight = getStatusBarHeight()
        // setPadding takes pixels, so a 63 px status bar gives a top padding of 71 px; if the
        // system dimension is not found, the padding is just 8 px.
        toolbar.setPadding(
            toolbar.paddingLeft,
            statusBarHeight + 8,
            toolbar.paddingRight,
            toolbar.paddingBottom
        )

        val backBtn = findViewById<android.widget.ImageView>(R.id.toolbar_back)
        backBtn.setOnClickListener { finish() }
        backBtn.visibility = View.VISIBLE

        // 版本信息
        findViewById<TextView>(R.id.version_name).text = BuildConfig.VERSION_NAME
        findViewById<TextView>(R.id.version_code).text = BuildConfig.VERSION_CODE.toString()
        findViewById<TextView>(R.id.build_type).text = BuildConfig.BUILD_TYPE

        // 版本行- 点击5次进入开发者模式
        findViewById<View>(R.id.version_row).apply {
            // Each tap below the fifth schedules its own reset 2000 ms later, so the first tap's
            // timer clears the count 2 s after that tap; all five taps must land within about 2 s
            // of the first.
            setOnClickListener {
                versionClickCount++
                if (versionClickCount >= 5) {
                    versionClickCount = 0
                    showDevModeDialog()
                } else {
                    // 2秒后重置计数
                    scope.launch {
                        delay(2000)
                        versionClickCount = 0
                    }
                }
            }
            isClickable = true
            isFocusable = true
            background = null
        }

        // 检查是否处于开发者模式
        checkDevMode()

        // 用户协议
        findViewById<View>(R.id.user_agreement_row).setOnClickListener {
            openUrl("https://app.example/terms.html")
        }

        // 隐私政策
        findViewById<View>(R.id.privacy_policy_row).setOnClickListener {
            openUrl("https://app.example/privacy.html")
        }

        // 清除缓存
        findViewById<View>(R.id.clear_cache_row).setOnClickListener {
            // 清除 WebView 缓存
            val webView = android.webkit.WebView(this)
            // The throwaway WebView exists only to call clearCache(true), which clears the app's
            // WebView cache, and is destroyed straight away; cookies are removed with no
            // completion callback, so the toast can appear before removal finishes.
            webView.clearCache(true)
            webView.destroy()
            android.webkit.CookieManager.getInstance().removeAllCookies(null)
            android.webkit.WebStorage.getInstance().deleteAllData()
            Toast.makeText(this, "缓存已清理", Toast.LENGTH_SHORT).show()
        }

        // 退出开发者模式
        findViewById<Button>(R.id.exit_dev_mode).setOnClickListener {
            scope.launch {
                // After the stored URL is cleared, CLEAR_TASK with NEW_TASK drops the existing
                // back stack so the main screen starts over.
                preferencesManager.clearDevBaseUrl()
                // 重启主界面
                val intent = Intent(this@AboutActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * Hides the exit button when the stored developer URL is null or blank and shows it otherwise;
     * it is called once from onCreate after the layout is set.
     */
    private fun checkDevMode() {
        scope.launch {
            val devUrl = preferencesManager.getDevBaseUrlSync()
            val exitBtn = findViewById<Button>(R.id.exit_dev_mode)
            exitBtn.visibility = if (devUrl.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    private fun showDevModeDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_dev_mode, null)
        val urlInput = dialogView.findViewById<EditText>(R.id.dev_url_input)
        val cancelBtn = dialogView.findViewById<Button>(R.id.cancel_button)
        val confirmBtn = dialogView.findViewById<Button>(R.id.confirm_button)

        // 尝试读取之前保存的开发者地址
        scope.launch {
            // The field is filled asynchronously, so the dialog may appear before the text is set;
            // the default constant is used only when nothing is stored (null).
            val savedUrl = preferencesManager.getDevBaseUrlSync()
            if (savedUrl != null) {
                urlInput.setText(savedUrl)
            } else {
                urlInput.setText(Constants.H5_BASE_URL_DEV)
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        cancelBtn.setOnClickListener { dialog.dismiss() }
        confirmBtn.setOnClickListener {
            val url = urlInput.text?.toString()?.trim() ?: ""
            scope.launch {
                if (url.isEmpty()) {
                    preferencesManager.clearDevBaseUrl()
                } else {
                    preferencesManager.saveDevBaseUrl(url)
                }
                dialog.dismiss()
                // 重启主界面
                val intent = Intent(this@AboutActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }

        dialog.show()
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it
     * is absent, which yields a height of 0.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Picks the supported display mode with the highest refresh rate above 60 Hz and sets it as
     * the window's preferred mode. For example, modes at 60, 90 and 120 Hz give 120, and with
     * equal rates the first one wins because the comparison is strict.
     */
    private fun enableHighRefreshRate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Short-edges mode lets the window draw into display cutout areas; it is set only on
            // API 30 and above.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        }
        display?.let { d ->
            val modes = d.supportedModes
            var bestRefreshRate = 60f
            var bestModeId = 0
            for (mode in modes) {
                if (mode.refreshRate > bestRefreshRate) {
                    bestRefreshRate = mode.refreshRate
                    bestModeId = mode.modeId
                }
            }
            // A mode id of 0 here means no mode beat 60 Hz, so the window attributes are left
            // unchanged.
            if (bestModeId != 0) {
                window.attributes = window.attributes.apply {
                    preferredDisplayModeId = bestModeId
                }
                Log.d("AboutActivity", "设置刷新率为: ${bestRefreshRate}Hz")
            }
        }
    }
}
