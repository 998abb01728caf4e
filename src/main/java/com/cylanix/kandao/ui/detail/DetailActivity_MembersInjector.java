/*
 * Fills three fields of an existing DetailActivity: preferencesManager, webViewManager and
 * pushService. injectMembers takes one value from each provider and routes it through a static
 * per-field method, so a caller can also set any one field without touching the other two. Nothing
 * here checks the values, and whatever each provider returns is stored as it is.
 */
package com.cylanix.kandao.ui.detail;

import com.cylanix.kandao.data.local.PreferencesManager;
import com.cylanix.kandao.service.PushService;
import com.cylanix.kandao.util.WebViewManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DetailActivity_MembersInjector implements MembersInjector<DetailActivity> {
  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<WebViewManager> webViewManagerProvider;

  private final Provider<PushService> pushServiceProvider;

  public DetailActivity_MembersInjector(
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<WebViewManager> webViewManagerProvider, Provider<PushService> pushServiceProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.webViewManagerProvider = webViewManagerProvider;
    this.pushServiceProvider = pushServiceProvider;
  }

  public static MembersInjector<DetailActivity> create(
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<WebViewManager> webViewManagerProvider, Provider<PushService> pushServiceProvider) {
    return new DetailActivity_MembersInjector(preferencesManagerProvider, webViewManagerProvider, pushServiceProvider);
  }

  /**
   * Fields are set in a fixed order: preferences, then the web view manager, then the push
   * service. If a provider throws partway through, the fields before it stay set and the rest keep
   * their old values.
   */
  @Override
  public void injectMembers(DetailActivity instance) {
    injectPreferencesManager(instance, preferencesManagerProvider.get());
    injectWebViewManager(instance, webViewManagerProvider.get());
    injectPushService(instance, pushServiceProvider.get());
  }

  public static void injectPreferencesManager(DetailActivity instance,
      PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  public static void injectWebViewManager(DetailActivity instance,
      WebViewManager webViewManager) {
    instance.webViewManager = webViewManager;
  }

  public static void injectPushService(DetailActivity instance, PushService pushService) {
    instance.pushService = pushService;
  }
}
