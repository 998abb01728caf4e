package com.cylanix.kandao.ui.launch;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Stateless factory for the view-model key string, shared through a single lazy instance.
 */
public final class LaunchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static LaunchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Fails at once if the module method ever returns null.
    return Preconditions.checkNotNullFromProvides(LaunchViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Holder idiom: the instance is created on first create() call, thread-safely.
   */
  private static final class InstanceHolder {
    private static final LaunchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LaunchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
