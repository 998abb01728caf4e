/*
 * The two screens the launch screen can move on to: login or main.
 */
package com.cylanix.kandao.ui.launch

sealed class LaunchDestination {
    object Login : LaunchDestination()
    object Main : LaunchDestination()
}
