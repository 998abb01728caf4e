package com.cylanix.kandao.ui.about;

/**
 * Hilt entry-point contract used to inject fields into AboutActivity.
 */
public interface AboutActivity_GeneratedInjector {
  void injectAboutActivity(AboutActivity aboutActivity);
}
