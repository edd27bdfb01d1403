package com.dalrebex.incentive.core;

/**
 * A managing class for crowdsourcing.
 * Specifically, 
 * newCrowdsourcingInfo() method should call the callback to display the incentive information.
 * callBack is the function that the incentive manager will put the information into
 * and to be displayed when an activity is to be created.
 */
public interface IncentiveManager {

  /**
   * Registers the callback that receives the incentive information.
   * @param callBack a function that takes in the incentive information.
   * @throws IncentiveException
   */
  public void initialize(IncentiveCallback callBack) throws IncentiveException;
  
  /**
   * Sends the incentive information to the registered IncentiveCallback.
   */
  public void newCrowdsourcingInfo();
  
}
