package com.dalrebex.crowdsource.data;

import java.lang.reflect.Field;

public abstract class GoFlowRequest<L extends GoFlowLocation, V extends GoFlowValue> {

	@DoExpose private L crowdSourcedLocation;
	@DoNotExpose private Class<V> clazzValue;
	
	private long client_timestamp = 0;	
	private String uid="";
	@DoNotExpose private static int uidCounter=0;

	/**
	 * 
	 * @param location location where the user provided the information
	 * @param clazzValue class of the value the user provided. Must be a <b><i>subclass of {@link GoFlowValue}</i></b>.
	 */
	public GoFlowRequest(L location, Class<V> clazzValue){
		crowdSourcedLocation = location;
		this.clazzValue = clazzValue;
	}
	
	
	public String getLocationId() {
		return crowdSourcedLocation.getId();
	}
	
	/**
	 * Looks for CS_CLASS_ID only on the concrete class, not its superclasses. Any lookup, access
	 * or cast failure falls back to the class name with its dots removed, e.g. a.b.MyReq gives
	 * abMyReq.
	 */
	public String getClassId() {
		return classIdOf(this);
	}

	/**
	 * The rule of getClassId, shared with GoFlowData.
	 */
	static String classIdOf(Object item) {
		String classId = null;
		try {
			Field classIdField = item.getClass().getDeclaredField("CS_CLASS_ID");
			classId = (String) classIdField.get(item);
		} catch (Exception e) {
			classId = null;
		}
		if (classId == null) {
			// fall back on the canonical class name without dots
			String classname = item.getClass().getCanonicalName();
			classname = classname.replace(".", "");
			return classname;
		}
		return classId;
	}
	
	public long getClientTimestamp() {
		return client_timestamp;
	}
	
	public String getUID() {
		return uid;
	}
	
	/**
	 * The UID is millis.counter, e.g. 1500.42. The counter is shared by all requests and runs 0 to
	 * 9999, then wraps to 0.
	 */
	public void setUID() {
		client_timestamp = System.currentTimeMillis();
		uid = client_timestamp+"."+uidCounter;
		uidCounter = ++uidCounter % 10000;
	}

}
