package com.cylanix.kandao.ui.main;

/**
 * Hilt entry-point contract used to inject fields into MainActivity.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
