package com.dalrebex.incentive.core;

/**
 * Interface to send the incentive information to activities for displaying
 */
public interface IncentiveCallback {
  /**
   * Called by the manager with each new item, e.g. a FunIncentiveItem.
   */
  public void handleNewIncentive(IncentiveItem info);
}
