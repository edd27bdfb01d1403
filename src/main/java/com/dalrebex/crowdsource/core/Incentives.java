package com.dalrebex.crowdsource.core;

/**
 * Incentive type identifiers.
 */
public class Incentives {
	/**
	 * Integer identifying that incentives represent "fun".
	 *
	 */
	public static final Integer FUN = new Integer(1);
}
