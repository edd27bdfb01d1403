package com.dalrebex.crowdsource.data;

/**
 * 
 * holds the values of a crowd sourcing request.
 *
 */
public class GoFlowValue {

	/**
	 * Public no-argument constructor; this class holds no state of its own.
	 */
	public GoFlowValue() {}
	
	
}
