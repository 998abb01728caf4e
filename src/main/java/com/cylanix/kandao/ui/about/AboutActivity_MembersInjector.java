/*
 * Sets the preferencesManager field of an existing AboutActivity. injectMembers reads the provider
 * once per call and passes the value to the static injectPreferencesManager, which a caller can
 * also use directly to assign a manager of its own.
 */
package com.cylanix.kandao.ui.about;

import com.cylanix.kandao.data.local.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AboutActivity_MembersInjector implements MembersInjector<AboutActivity> {
  private final Provider<PreferencesManager> preferencesManagerProvider;

  public AboutActivity_MembersInjector(Provider<PreferencesManager> preferencesManagerProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  public static MembersInjector<AboutActivity> create(
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new AboutActivity_MembersInjector(preferencesManagerProvider);
  }

  @Override
  public void injectMembers(AboutActivity instance) {
    injectPreferencesManager(instance, preferencesManagerProvider.get());
  }

  /**
   * This is a plain assignment, so a later call replaces the earlier manager, and a null instance
   * throws NullPointerException.
   */
  public static void injectPreferencesManager(AboutActivity instance,
      PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }
}
