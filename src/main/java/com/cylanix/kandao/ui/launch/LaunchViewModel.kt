/*
 * Decides where the app goes at launch by checking the saved auth token against the user-info API,
 * and publishes the result as navigateTo in uiState for the screen to observe. checkLoginStatus
 * does the work in viewModelScope and retry simply runs it again. A missing, rejected or
 * unclassified-failure token is cleared and leads to Login, while timeouts and network-looking
 * errors keep the token and lead to Main.
 */
package com.cylanix.kandao.ui.launch

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cylanix.kandao.data.local.PreferencesManager
import com.cylanix.kandao.data.remote.ApiService
import javax.inject.Inject
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class LaunchViewModel @Inject constructor(
    private val preferencesManager: PreferencesManager,
    private val apiService: ApiService
) : ViewModel() {
    
    private val TAG = "LaunchViewModel"
    /**
     * navigateTo stays null until a check finishes, so observers should act only on a non-null
     * destination.
     */
    private val _uiState = MutableStateFlow(LaunchUiState())
    val uiState: StateFlow<LaunchUiState> = _uiState.asStateFlow()

    /**
     * Each call resets navigateTo to null first, so a destination left from an earlier run is not
     * acted on again while the new check is still running.
     */
    fun checkLoginStatus() {
        viewModelScope.launch {
            Log.d(TAG, "开始检查登录状态")
            
            // 清除可能的旧状态
            _uiState.value = _uiState.value.copy(
                navigateTo = null
            )
            
            // 获取 token
            val token = preferencesManager.getAuthTokenSync()
            Log.d(TAG, "Token: ${if (token.isNullOrEmpty()) "空" else "存在"}")
            
            // A null or empty token sends the user to Login without any network call.
            if (token.isNullOrEmpty()) {
                // 清除可能的旧状态
                preferencesManager.clearAuthToken()
                Log.d(TAG, "Token 为空，跳转到登录页面")
                _uiState.value = _uiState.value.copy(
                    navigateTo = LaunchDestination.Login
                )
                return@launch
            }

            // The TimeoutCancellationException catch must come before the general Exception catch,
            // because it is itself an Exception and would otherwise be treated as an ordinary
            // failure.
            try {
                Log.d(TAG, "开始调用 getUserInfo API")
                // 8 秒超时
                val response = withTimeout(8000) {
                    apiService.getUserInfo("Bearer $token")
                }
                
                Log.d(TAG, "API 调用成功: success=${response.success}, error=${response.error}")
                // Only success true with a null error counts as valid; success true with any error
                // still clears the token and goes to Login.
                if (response.success && response.error == null) {
                    Log.d(TAG, "登录有效，跳转到主页面")
                    _uiState.value = _uiState.value.copy(
                        navigateTo = LaunchDestination.Main
                    )
                } else {
                    Log.d(TAG, "登录无效，跳转到登录页面")
                    // 清除可能的旧状态
                    preferencesManager.clearAuthToken()
                    _uiState.value = _uiState.value.copy(
                        navigateTo = LaunchDestination.Login
                    )
                }
            } catch (e: TimeoutCancellationException) {
                Log.e(TAG, "API 调用超时", e)
                // 超时时跳转到主页面
                _uiState.value = _uiState.value.copy(
                    navigateTo = LaunchDestination.Main
                )
            } catch (e: Exception) {
                // Failures are sorted by case-insensitive text in the message. For example "Failed
                // to connect" or "Unable to resolve host" goes to Main, while a null message
                // becomes "" and goes to Login.
                Log.e(TAG, "API 调用失败", e)
                // 网络错误时，不直接跳转到登录页面，而是跳转到主页面
                val errorMessage = e.message ?: ""
                Log.d(TAG, "错误信息: $errorMessage")
                
                // 检查错误类型
                if (errorMessage.contains("fail", ignoreCase = true) ||
                    errorMessage.contains("timeout", ignoreCase = true) ||
                    errorMessage.contains("Unable to resolve host", ignoreCase = true) ||
                    errorMessage.contains("Network", ignoreCase = true)) {
                    // 网络错误时，允许用户继续使用应用
                    Log.d(TAG, "网络错误，跳转到主页面")
                    _uiState.value = _uiState.value.copy(
                        navigateTo = LaunchDestination.Main
                    )
                } else {
                    // 其他错误才跳转到登录页面
                    Log.d(TAG, "其他错误，跳转到登录页面")
                    // 清除可能的旧状态
                    preferencesManager.clearAuthToken()
                    _uiState.value = _uiState.value.copy(
                        navigateTo = LaunchDestination.Login
                    )
                }
            }
        }
    }

    /**
     * Runs a full new check, including clearing navigateTo.
     */
    fun retry() {
        checkLoginStatus()
    }
}
