/*
 * Checked exception with a message only; FunIncentiveManager throws it when initialize is called
 * twice.
 */
package com.dalrebex.incentive.core;

public class IncentiveException extends Exception {

  private static final long serialVersionUID = 8731527602406896561L;

  public IncentiveException(String message) {
    super(message);
  }

}
