/*
 * Builds PushService objects for Dagger from three providers: a Context, a PreferencesManager and
 * a Gson instance. get() pulls one value from each provider and passes them to newInstance, which
 * calls the constructor, while create() is the static way to wrap the providers in a factory.
 */
package com.cylanix.kandao.service;

import android.content.Context;

import com.cylanix.kandao.data.local.PreferencesManager;
import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PushService_Factory implements Factory<PushService> {
  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<Gson> gsonProvider;

  public PushService_Factory(Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.gsonProvider = gsonProvider;
  }

  /**
   * Each call constructs a new PushService with no caching, and the providers are read left to
   * right: Context first, then preferences, then Gson.
   */
  @Override
  public PushService get() {
    return newInstance(contextProvider.get(), preferencesManagerProvider.get(), gsonProvider.get());
  }

  public static PushService_Factory create(Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider, Provider<Gson> gsonProvider) {
    return new PushService_Factory(contextProvider, preferencesManagerProvider, gsonProvider);
  }

  public static PushService newInstance(Context context, PreferencesManager preferencesManager,
      Gson gson) {
    return new PushService(context, preferencesManager, gson);
  }
}
