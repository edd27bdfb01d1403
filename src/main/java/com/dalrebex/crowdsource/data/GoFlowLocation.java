package com.dalrebex.crowdsource.data;

/**
 * 
 * holds the location of a crowd sourcing item: the id of the place (station) where it was
 * provided. Subclasses may carry a public CLASS_VERSION.
 *
 */
public class GoFlowLocation {

	private String id;

	public GoFlowLocation() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
