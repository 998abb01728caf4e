/*
 * Produces WebViewManager objects for Dagger from a Context provider and a PreferencesManager
 * provider. get() reads both providers and calls newInstance, which runs the constructor, while
 * create() is the static entry point that wraps the providers.
 */
package com.cylanix.kandao.util;

import android.content.Context;

import com.cylanix.kandao.data.local.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebViewManager_Factory implements Factory<WebViewManager> {
  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  public WebViewManager_Factory(Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  /**
   * No instance is cached here, so each call runs the constructor again with whatever the two
   * providers return at that moment.
   */
  @Override
  public WebViewManager get() {
    return newInstance(contextProvider.get(), preferencesManagerProvider.get());
  }

  public static WebViewManager_Factory create(Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new WebViewManager_Factory(contextProvider, preferencesManagerProvider);
  }

  public static WebViewManager newInstance(Context context,
      PreferencesManager preferencesManager) {
    return new WebViewManager(context, preferencesManager);
  }
}
