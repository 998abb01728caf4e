/*
 * Sets the webViewManager field of an existing LoginActivity. injectMembers reads the provider
 * once per call and delegates to the static injectWebViewManager, which can also be called
 * directly to assign a chosen manager, and repeated calls overwrite the field.
 */
package com.cylanix.kandao.ui.login;

import com.cylanix.kandao.util.WebViewManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<WebViewManager> webViewManagerProvider;

  public LoginActivity_MembersInjector(Provider<WebViewManager> webViewManagerProvider) {
    this.webViewManagerProvider = webViewManagerProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<WebViewManager> webViewManagerProvider) {
    return new LoginActivity_MembersInjector(webViewManagerProvider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    injectWebViewManager(instance, webViewManagerProvider.get());
  }

  /**
   * The field must not be private, because this class writes it from outside LoginActivity.
   */
  public static void injectWebViewManager(LoginActivity instance, WebViewManager webViewManager) {
    instance.webViewManager = webViewManager;
  }
}
