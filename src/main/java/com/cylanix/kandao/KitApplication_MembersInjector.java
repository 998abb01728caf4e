/*
 * Sets the preferencesManager field of a KitApplication from a Provider. injectMembers calls get()
 * once per call and passes the result to the static injectPreferencesManager, which can also be
 * called directly with an instance already in hand.
 */
package com.cylanix.kandao;

import com.cylanix.kandao.data.local.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KitApplication_MembersInjector implements MembersInjector<KitApplication> {
  private final Provider<PreferencesManager> preferencesManagerProvider;

  public KitApplication_MembersInjector(
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  public static MembersInjector<KitApplication> create(
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new KitApplication_MembersInjector(preferencesManagerProvider);
  }

  @Override
  public void injectMembers(KitApplication instance) {
    injectPreferencesManager(instance, preferencesManagerProvider.get());
  }

  public static void injectPreferencesManager(KitApplication instance,
      PreferencesManager preferencesManager) {
    // Writes the field directly, so the field must not be private and must be visible from this
    // package.
    instance.preferencesManager = preferencesManager;
  }
}
