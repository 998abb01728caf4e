/*
 * Fills three fields of an existing MainActivity: webViewManager, pushService and
 * preferencesManager. injectMembers takes one value from each provider and hands it to a static
 * per-field method, and those methods are public so a caller can set a single field alone. Each
 * one is a bare assignment, with no null check and no guard against replacing an earlier value.
 */
package com.cylanix.kandao.ui.main;

import com.cylanix.kandao.data.local.PreferencesManager;
import com.cylanix.kandao.service.PushService;
import com.cylanix.kandao.util.WebViewManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<WebViewManager> webViewManagerProvider;

  private final Provider<PushService> pushServiceProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  public MainActivity_MembersInjector(Provider<WebViewManager> webViewManagerProvider,
      Provider<PushService> pushServiceProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.webViewManagerProvider = webViewManagerProvider;
    this.pushServiceProvider = pushServiceProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<WebViewManager> webViewManagerProvider,
      Provider<PushService> pushServiceProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new MainActivity_MembersInjector(webViewManagerProvider, pushServiceProvider, preferencesManagerProvider);
  }

  /**
   * The order is web view manager, then push service, then preferences, which differs from
   * DetailActivity's injector. If a provider throws, the fields earlier in this sequence are
   * already set.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectWebViewManager(instance, webViewManagerProvider.get());
    injectPushService(instance, pushServiceProvider.get());
    injectPreferencesManager(instance, preferencesManagerProvider.get());
  }

  public static void injectWebViewManager(MainActivity instance, WebViewManager webViewManager) {
    instance.webViewManager = webViewManager;
  }

  public static void injectPushService(MainActivity instance, PushService pushService) {
    instance.pushService = pushService;
  }

  public static void injectPreferencesManager(MainActivity instance,
      PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }
}
