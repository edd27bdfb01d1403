package com.dalrebex.platform;

import java.util.UUID;

public interface DeviceInfo {

	/**
	 * Returns the same identifier as getDeviceUIDasBytes, but as a UUID object.
	 */
	public UUID getDeviceUID();
	/** 
	 * Generates or retrieves the device the UUID of the device, 
	 * and caches it for later use
	 * @return the uuid
	 */
	public byte[] getDeviceUIDasBytes();

	/** 
	 * Generates or retrieves the device model of the device, 
	 * and caches it for later use
	 * @return the device model
	 */
	public String getDeviceModel();
	
	/** 
	 * Generates or retrieves the device manufacturer, 
	 * and caches it for later use
	 * @return the device manufacturer
	 */
	public String getDeviceMaker();
	
	/** 
	 * Generates the device name
	 * @return the device name
	 */
	public String getDeviceName();
	
	/**
	 * Tells whether the device id was generated locally rather than taken from a stable source.
	 */
	public boolean isDeviceIDLocallyGenerated();
}
