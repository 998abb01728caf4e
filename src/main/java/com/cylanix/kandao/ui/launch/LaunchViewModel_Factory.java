/*
 * Creates LaunchViewModel objects for Dagger from a PreferencesManager provider and an ApiService
 * provider. create() wraps the two providers, get() reads both and hands them to newInstance, and
 * newInstance calls the constructor, so code that already holds the two values can skip the
 * providers.
 */
package com.cylanix.kandao.ui.launch;

import com.cylanix.kandao.data.local.PreferencesManager;
import com.cylanix.kandao.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LaunchViewModel_Factory implements Factory<LaunchViewModel> {
  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<ApiService> apiServiceProvider;

  public LaunchViewModel_Factory(Provider<PreferencesManager> preferencesManagerProvider,
      Provider<ApiService> apiServiceProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  /**
   * There is no caching, so every call returns a newly constructed view model, reading the
   * preferences provider before the API provider.
   */
  @Override
  public LaunchViewModel get() {
    return newInstance(preferencesManagerProvider.get(), apiServiceProvider.get());
  }

  public static LaunchViewModel_Factory create(
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<ApiService> apiServiceProvider) {
    return new LaunchViewModel_Factory(preferencesManagerProvider, apiServiceProvider);
  }

  public static LaunchViewModel newInstance(PreferencesManager preferencesManager,
      ApiService apiService) {
    return new LaunchViewModel(preferencesManager, apiService);
  }
}
