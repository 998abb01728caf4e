package com.cylanix.kandao.ui.login;

/**
 * Hilt entry-point contract used to inject fields into LoginActivity.
 */
public interface LoginActivity_GeneratedInjector {
  void injectLoginActivity(LoginActivity loginActivity);
}
