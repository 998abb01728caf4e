/*
 * Startup screen that sets up full-screen drawing under a transparent status bar and asks for the
 * display's fastest mode. It then follows LaunchViewModel: the uiState collector and the retry
 * listener are attached before checkLoginStatus starts the check. Each emitted state shows or
 * hides the error text and retry button. Once a destination arrives, the screen opens login or
 * main and finishes itself.
 */
package com.cylanix.kandao.ui.launch

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.cylanix.kandao.R
import com.cylanix.kandao.ui.login.LoginActivity
import com.cylanix.kandao.ui.main.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint(AppCompatActivity::class)
class LaunchActivity : Hilt_LaunchActivity() {

    private lateinit var viewModel: LaunchViewModel
    private lateinit var errorText: TextView
    private lateinit var retryButton: Button

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 启用高刷新率
        enableHighRefreshRate()

        // 设置全面屏显示，允许内容延伸到状态栏下方
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // 设置状态栏背景为透明
        window.statusBarColor = Color.TRANSPARENT
        // 清除浅色状态栏标志，状态栏图标显示为浅色
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        setContentView(R.layout.activity_launch)

        // ViewModelProvider keeps the same LaunchViewModel across configuration changes, so a
        // check already in progress is not restarted by rotation.
        viewModel = ViewModelProvider(this)[LaunchViewModel::class.java]
        errorText = findViewById(R.id.error_text)
        retryButton = findViewById(R.id.retry_button)

        retryButton.setOnClickListener {
            viewModel.retry()
        }

        // 监听 UI 状态变化
        lifecycleScope.launch {
            // The collection lives in lifecycleScope, so it runs until the activity is destroyed
            // and every emitted state reaches updateUI.
            viewModel.uiState.collect { state ->
                updateUI(state)
            }
        }

        // 开始检查登录状态
        viewModel.checkLoginStatus()
    }

    private fun updateUI(state: LaunchUiState) {
        // 更新错误信息和重试按钮显示
        if (state.showRetry) {
            // The error text is only written when retry is shown, and it is hidden otherwise.
            errorText.text = state.errorText
            errorText.visibility = View.VISIBLE
            retryButton.visibility = View.VISIBLE
        } else {
            errorText.visibility = View.GONE
            retryButton.visibility = View.GONE
        }

        // 根据导航目标跳转页面
        when (state.navigateTo) {
            is LaunchDestination.Login -> {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                // Finishing removes the launch screen from the back stack, so pressing back from
                // login does not return here.
                finish()
            }
            is LaunchDestination.Main -> {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
            // No destination yet, so the current launch or error view stays as it is.
            null -> {
                // 继续显示启动屏或加载状态
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun enableHighRefreshRate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // 获取显示器并设置最高刷新率
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display
        } else {
            windowManager.defaultDisplay
        }

        display?.let {
            val supportedModes = it.supportedModes
            // The search starts at 60 Hz, so only modes strictly faster win, and ties keep the
            // first one found. For example, modes of 60, 90 and 120 Hz pick 120, while a display
            // offering only 60 Hz leaves bestModeId at 0.
            var maxRefreshRate = 60f
            var bestModeId = 0

            supportedModes.forEach { mode ->
                if (mode.refreshRate > maxRefreshRate) {
                    maxRefreshRate = mode.refreshRate
                    bestModeId = mode.modeId
                }
            }

            // A bestModeId of 0 marks "no faster mode found", and in that case the window
            // attributes are left untouched.
            if (bestModeId != 0) {
                window.attributes = window.attributes.apply {
                    preferredDisplayModeId = bestModeId
                }
                Log.d("LaunchActivity", "设置刷新率为: ${maxRefreshRate}Hz")
            }
        }
    }
}
