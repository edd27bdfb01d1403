package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;

import java.util.Vector;

public interface GoFlowInterface {
	
	/**
	 * Initialization method for the crowdsourcing module
	 * 
	 * @param args - An Object array with parameters to initialize the crowdsourcing, with the following meaning, in order:
	 * Context, GoFlowManagerCallback, and optionally an Integer incentive type
	 * @param startConnection - Enables / Disables a connection if allowed to start communicating with the server
	 * 
	 * @return true if the init function is successful in setting the parameters (the actual
	 * connection would only be initiated if enabled).
	 */
	public boolean initCrowdsourcing(Object[] args,
			boolean startConnection) throws GoFlowException;
	
	/**
	 * To be called from the calling application to terminate the crowdsourcing
	 * engine
	 */
	public boolean terminateCrowdsourcing();
	
		
	/**
	 * Register a new application.
	 */
	public void registerApp(String appId, String appName, String appSecret, String appDescription) throws GoFlowException;
	
	/**
	 * Unregister an application.
	 */
	public void unregisterApp(String appRegistrationId) throws GoFlowException;

	/**
	 * Register a new crowd user.
	 */
	public int registerUser(String userName, String userPass, String userEmail) throws GoFlowException;
	
	/**
	 * Unregister a crowd user.
	 */
	public void unregisterUser(String userId) throws GoFlowException;
	
	/**
	 * Updates credentials for a crowd user.
	 */
	public void setUserCredentials(String userId, String userName, String userPass) throws GoFlowException;
	
	/**
	 * Results go to callback.successServer, or to failedServer when the query yields nothing.
	 */
	public void getMonitoredDataAsync(String stationId,
			int minFreshness, Class<?> castingClass,
			GoFlowServerCallback<?> callback) throws GoFlowException;
	
	// Alias
	public void getMonitoredDataAsync(
			String stationId, Class<?> castingClass,
			GoFlowServerCallback<?> callback) throws GoFlowException;
	
	/**
	 * Blocking variant that returns the items directly.
	 */
	public Object[] getMonitoredData(String stationId, Class<?> castingClass) throws GoFlowException;
	
	public Object[] getMonitoredData(String stationId, int minFreshness, Class<?> castingClass) throws GoFlowException;
	
	
	/**
	 * Synchronous dumps of station data, selected by type, epoch range, ISO range, or ISO range
	 * plus data id filters.
	 */
	public String getCSDataDumpSync(
			String stationId, int dataType, Class requestingClass) throws GoFlowException;
	
	public String getCSDataDumpSync(
			String stationId, long fromTimestamp, long uptoTimestamp, Class requestingClass) throws GoFlowException;

	public String getCSDataDumpSync(
			String stationId, String fromISOTimestamp, String uptoISOTimestamp, Class requestingClass) throws GoFlowException;
	
	public String getCSDataDumpSync(
			String stationId, String fromISOTimestamp, String uptoISOTimestamp, Vector<FilterOp> dataIdFilters, Class requestingClass) throws GoFlowException;
	
	// monitoring
	public void connect();
	
	public void disconnect();
	
	/**
	 * Sets the heartbeat count used by the monitoring connection.
	 */
	public void setHeartbeats(int heartbeats);
	
	// getters
	public DeviceInfo getDeviceInfo();
	
	/**
	 * Null when no incentive type was given or incentive initialization failed.
	 */
	public IncentiveManager getIncentiveManager();
	
	public EventPublisherClient getSenderClient();
	
	public EventSubscriberClient getReceiverClient();
	
	// For the communication interface 
	
	// Applications and users can be added and removed
	public void applicationAddOwner(String userId) throws GoFlowException;
	public void applicationRemoveOwner(String userId) throws GoFlowException;
	public void applicationAddDeveloper(String userId) throws GoFlowException;
	public void applicationRemoveDeveloper(String userId) throws GoFlowException;
	public void applicationAddUser(String userId) throws GoFlowException;
	public void applicationRemoveUser(String userId) throws GoFlowException;
	
	/**
	 * Blocks the calling thread until the network is reported up; it never times out, so keep it
	 * off the UI thread.
	 */
	public void waitNetworkConnectivity();
	
	/**
	 * Records data waiting to be sent; dataSent later clears it by the same dataId.
	 */
	public void pendingDataSend(String dataId, String dataType, String filePath, String place);
	
	public void dataSent(String dataId);


	
}
