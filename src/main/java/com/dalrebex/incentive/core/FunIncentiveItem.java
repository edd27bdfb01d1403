package com.dalrebex.incentive.core;

/**
 * An incentive item that contains a string message for the end user.
 */
public class FunIncentiveItem extends IncentiveItem {

  /**
   * The joke text is handed unchanged to IncentiveItem.
   */
  public FunIncentiveItem(String jokeText) {
    super(jokeText);
  }

}
