package com.cylanix.kandao;

/**
 * Implemented by SingletonC below, which performs field injection on KitApplication.
 */
public interface KitApplication_GeneratedInjector {
  void injectKitApplication(KitApplication kitApplication);
}
