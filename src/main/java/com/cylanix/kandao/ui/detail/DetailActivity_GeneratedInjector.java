package com.cylanix.kandao.ui.detail;

/**
 * Hilt entry-point contract used to inject fields into DetailActivity.
 */
public interface DetailActivity_GeneratedInjector {
  void injectDetailActivity(DetailActivity detailActivity);
}
