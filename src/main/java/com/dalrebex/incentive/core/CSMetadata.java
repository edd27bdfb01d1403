package com.dalrebex.incentive.core;

/**
 * contains metadata associated with the crowdsourcing entry.
 * Currently, this is the CSLocation.
 */
public class CSMetadata {

	/**
	 * Package-private; it is null until setMdlocation is called.
	 */
	CSLocation mdlocation;

	public CSLocation getMdlocation() {
		return mdlocation;
	}

	public void setMdlocation(CSLocation mdlocation) {
		this.mdlocation = mdlocation;
	}
	

}
