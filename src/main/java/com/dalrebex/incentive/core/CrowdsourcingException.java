/*
 * Checked exception that holds a message and, through the second constructor, an underlying cause.
 */
package com.dalrebex.incentive.core;

public class CrowdsourcingException extends Exception {

  private static final long serialVersionUID = 1274996481976381615L;

  public CrowdsourcingException(String message) {
    super(message);
  }


  public CrowdsourcingException(String message, Throwable t) {
    super(message, t);
  }

}
