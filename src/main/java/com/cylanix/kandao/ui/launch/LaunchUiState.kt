/*
 * Immutable state rendered by LaunchActivity, where a null navigateTo means stay on the launch
 * screen.
 */
package com.cylanix.kandao.ui.launch

data class LaunchUiState(
    val loadingText: String = "",
    val errorText: String = "",
    val showRetry: Boolean = false,
    val navigateTo: LaunchDestination? = null
)
