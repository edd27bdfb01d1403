package com.dalrebex.crowdsource.data;

/**
 * A crowd sourced item: a location and a value, with the device that provided it.
 * Subclasses have a public no-argument constructor that gives the location and value classes.
 */
public abstract class GoFlowData<L extends GoFlowLocation, V extends GoFlowValue> {

	@DoExpose private L crowdSourcedLocation;
	@DoExpose private V crowdSourcedValue;
	@DoNotExpose private Class<L> clazzLocation;
	@DoNotExpose private Class<V> clazzValue;

	private String deviceMaker;
	private String deviceModel;
	private String deviceId;
	private long client_timestamp = 0;
	private String uid="";
	@DoNotExpose private static int uidCounter=0;

	/**
	 * 
	 * @param clazzLocation class of the location. Must be a <b><i>subclass of {@link GoFlowLocation}</i></b>.
	 * @param clazzValue class of the value. Must be a <b><i>subclass of {@link GoFlowValue}</i></b>.
	 */
	public GoFlowData(Class<L> clazzLocation, Class<V> clazzValue){
		this.clazzLocation = clazzLocation;
		this.clazzValue = clazzValue;
	}

	public Class<L> locationClass() {
		return clazzLocation;
	}

	public Class<V> dataClass() {
		return clazzValue;
	}

	public L getCrowdSourcedLocation() {
		return crowdSourcedLocation;
	}

	public void setCrowdSourcedLocation(L crowdSourcedLocation) {
		this.crowdSourcedLocation = crowdSourcedLocation;
	}

	public V getCrowdSourcedValue() {
		return crowdSourcedValue;
	}

	public void setCrowdSourcedValue(V crowdSourcedValue) {
		this.crowdSourcedValue = crowdSourcedValue;
	}

	/**
	 * Same rule as {@link GoFlowRequest#getClassId()}: CS_CLASS_ID declared on the concrete
	 * class, else the canonical class name without dots.
	 */
	public String getClassId() {
		return GoFlowRequest.classIdOf(this);
	}

	public void setDeviceMaker(String deviceMaker) {
		this.deviceMaker = deviceMaker;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * The UID is millis.counter, as for {@link GoFlowRequest#setUID()}.
	 */
	public void setUID() {
		client_timestamp = System.currentTimeMillis();
		uid = client_timestamp+"."+uidCounter;
		uidCounter = ++uidCounter % 10000;
	}
}
