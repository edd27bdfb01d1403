/*
 * Builds the single GoFlowInterface lazily by calling GoFlowManager's static getSingleton through
 * reflection, then caches it.
 */
package com.dalrebex.crowdsource.core;

import java.lang.reflect.Method;

/**
 * 
 * Generic factory class for getting the current
 * singleton instance for Goflow.
 *
 */

public class GoFlowFactory {
	
	static GoFlowInterface mgr = null;
	
	public static GoFlowInterface getSingleton(){
		
		try {
			if (mgr == null){
				Class mgrClass = Class.forName("com.dalrebex.crowdsource.core.GoFlowManager");
				Method mgrInitMethod= mgrClass.getDeclaredMethod("getSingleton", null);
				mgr = (GoFlowInterface)mgrInitMethod.invoke(null, null);
			}
			return mgr;
			
		} catch (Exception e) {
			// Any failure in the lookup, call or cast is printed and null is returned, leaving mgr
			// null so the next call tries again.
			e.printStackTrace();
		}
		
		return null;
	}
}
