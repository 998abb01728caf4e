package com.cylanix.kandao.ui.launch;

/**
 * Hilt entry-point contract used to inject fields into LaunchActivity.
 */
public interface LaunchActivity_GeneratedInjector {
  void injectLaunchActivity(LaunchActivity launchActivity);
}
