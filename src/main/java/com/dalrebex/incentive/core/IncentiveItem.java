package com.dalrebex.incentive.core;

/**
 * An incentive for the end user: the text that the IncentiveCallback shows.
 */
public class IncentiveItem {

  private String text;

  public IncentiveItem(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

}
