/*
 * Accepts crowdsourced data items for one location, stamps them with device details, serializes
 * them to JSON and queues them under strictly increasing request IDs. A background sender thread
 * then publishes each item on the data class id plus "Response". sendData is the producer and
 * flushPersistentData, run on the sender thread, is the consumer. They share the persistentData
 * queue, locked on itself, and the moreData/dataQueued handshake that wakes the sender. Each
 * item's outcome reaches the callback as successPush, delayedPush or failedPush; with SET_RETRY,
 * failed items return to the queue at the end of each pass.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.CallbackPublisher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class GoFlowPushTask<D extends GoFlowData> implements CallbackPublisher{

	/**
	 * Queued item holding the JSON bytes and a request ID: the current time in milliseconds,
	 * bumped past the last issued ID when the clock has not moved on. For example, two items built
	 * at 5000 ms get 5000 and 5001, and one built next at 5001 ms gets 5002.
	 */
	protected class PendingData{
		byte[] data;
		long requestId;
		public PendingData(byte[] data) {
			this.data = data;
			synchronized (lockRequestId){
				requestId = System.currentTimeMillis();
				if (requestId <= lastRequestId)
				{
					lastRequestId++;
					requestId = lastRequestId;
				}
				else lastRequestId = requestId;
			}
		}
		public byte[] getData() {
			return data;
		}
		public long getRequestId() {
			return requestId;
		}
	}

	/**
	 * Bit flags combined with |; the short constructor passes SET_RETRY | CLEAR_CACHE, which is 1
	 * | 4 = 5.
	 */
	public final static int SET_RETRY = 1;
	public final static int SET_PERSISTENT = 2;
	public final static int CLEAR_CACHE = 4;
	public final static int AUTO_RESTART = 8;
	private static final int RETRY_TIMEOUT_SEC = 10;

	private IncentiveManager mIncentiveManager = null;

	private static final String POSTFIX_PERSISTENT_PUSH_DATA = ".cached";
	protected Queue<PendingData> persistentData;
	/**
	 * Items whose publish failed during the current flush pass while SET_RETRY is set; they are
	 * moved back into persistentData when the pass ends.
	 */
	protected List<PendingData> requestsFailed = new ArrayList<PendingData>();
	protected Class<D> clazz;
	protected GoFlowPushCallback<D> callback;
	static long lastRequestId = 0;
	static Boolean lockRequestId = new Boolean(true);
	/**
	 * True while a sender thread is running; sendData starts a new thread only while it is false,
	 * and the thread clears it when it leaves its loop.
	 */
	private Boolean sendThreadOn = false;

	protected boolean successfull = false;
	private CacheFolderInterface cacheFolder;
	private String locationId;
	private Boolean moreData = new Boolean(true);
	/**
	 * Set by sendData together with the notify, so data queued while the sender is busy flushing
	 * rather than waiting is not missed: the sender skips its next wait and clears the flag.
	 */
	private boolean dataQueued = false;
	private int options = 0;
	private String classId = null;

	public GoFlowPushTask(String locationId, Class<D> clazz, GoFlowPushCallback<D> callback) throws GoFlowException
	{
		this (locationId, clazz, SET_RETRY | CLEAR_CACHE, callback);
	}

	/**
	 * Every argument error, and a data class that cannot be created through its no-argument
	 * constructor, is reported as a GoFlowException with INVALID_PARAMETERS.
	 */
	public GoFlowPushTask(String locationId, Class<D> clazz, int options, GoFlowPushCallback<D> callback) throws GoFlowException
	{
		if (locationId==null || locationId.equals("")) throw (new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid location ID"));
		if (clazz ==null) throw (new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid CS class"));
		if (callback == null) throw (new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid callback"));
		this.clazz = clazz; this.callback = callback;
		this.locationId = locationId;
		this.options = options;

		//Get the class id from a dummy instance of the data class
		// A data class that cannot be instantiated has no class id, and so no topic.
		try { 
			D dummy = clazz.newInstance();
			classId = dummy.getClassId();
		} catch (Exception e) {
			throw (new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid CS class"));
		}

		persistentData = new LinkedList<PendingData>();
	}
	/**
	 * Checks that the item has a value and a location whose id equals this task's id, and makes
	 * sure a sender thread is running. It then serializes and queues the item and returns its
	 * request ID at once; publishing happens later on the sender thread.
	 */
	public synchronized long sendData(D data) throws GoFlowException
	{
		if (data == null) throw (new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Null CS data"));
		if (data.getCrowdSourcedLocation() == null || data.getCrowdSourcedLocation().getId() == null || data.getCrowdSourcedLocation().getId().equals(""))
			throw (new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Null or empty location"));
		if (data.getCrowdSourcedValue() == null) throw (new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Null or empty value"));
		if (!data.getCrowdSourcedLocation().getId().equals(locationId)) throw (new GoFlowException(GoFlowException.INVALID_PARAMETERS, "locationId of CS data does not match"));

		synchronized (sendThreadOn) {
			if (sendThreadOn == false)
			{
				sendThreadOn = true;
				// Sender thread: flushes pending data and stops after a quiet period with no new data
				(new Thread()
				{
					public void run()
					{
						String topicResp = classId+"Response";

						while (true) 
						{ 
							try {
								// Any exception escaping a flush pass ends the thread and clears
								// sendThreadOn, so the next sendData starts a fresh one.
								flushPersistentData(topicResp); 
							} catch (Exception e1) {
								synchronized (sendThreadOn) { sendThreadOn = false;}	
								return;
							}
							synchronized (moreData) {
								try {
									long startT = System.currentTimeMillis();
									// sendData sets dataQueued and notifies moreData: data queued since the
									// last pass here skips this wait, data queued during it ends it early;
									// a full 10 s wait with no new data ends the thread, unless failed
									// items are back in the queue: they are retried after each wait.
									if (!dataQueued) moreData.wait(1000*RETRY_TIMEOUT_SEC);
									dataQueued = false;
									long deltaT = System.currentTimeMillis()-startT;
									if (deltaT<1000*RETRY_TIMEOUT_SEC || !persistentData.isEmpty()) continue;
									else 
									{
										synchronized (sendThreadOn) { sendThreadOn = false;}	
										return;
									}
								} catch (Exception e) {
									synchronized (sendThreadOn) { sendThreadOn = false;}
									return;
								}
							}
						}
					}
				}).start();
			}
		}



		// Device maker, model and id, and the UID set below, are filled in before toJson so they
		// are part of the published JSON.
		DeviceInfo devInfo = GoFlowFactory.getSingleton().getDeviceInfo();
		data.setDeviceMaker(devInfo.getDeviceMaker());
		data.setDeviceModel(devInfo.getDeviceModel());
		data.setDeviceId(devInfo.getDeviceUID().toString());

		// Convert to json text
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Lets NaN and infinite float or double values be written; Gson otherwise rejects them in
		// toJson.
		gsonBuilder.serializeSpecialFloatingPointValues();
		gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
		gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
		gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
		Gson gson = gsonBuilder.create();
		data.setUID();
		String json = gson.toJson(data);

		PendingData newPData = new PendingData(json.getBytes());
		synchronized (persistentData) {
			String topicResp = classId+"Response";
			// Registers the item with the factory under its request ID while holding the queue
			// lock and before adding it. This way the sender cannot publish the item first, and
			// flushPersistentData reports it under the same key through dataSent.
			GoFlowFactory.getSingleton().pendingDataSend(newPData.getRequestId()+"", locationId, topicResp, json);

			persistentData.add(newPData);
			synchronized (moreData) { dataQueued = true; moreData.notify(); }

			return newPData.getRequestId();
		}
	}
	public void terminate() {
		try {
			GoFlowFactory.getSingleton().getSenderClient().terminate();	
		} catch (Exception e) {}
		
	}
	/**
	 * Drains the queue one item at a time. Each poll and publish happens under the persistentData
	 * lock, so sendData cannot add an item in between; the callback and incentive calls run after
	 * the lock is released.
	 */
	private void flushPersistentData(String topicResp)
	{
		boolean publishSuccess = false;
		boolean stop = false;
		while (!persistentData.isEmpty())
		{
			GoFlowFactory.getSingleton().waitNetworkConnectivity();
			PendingData data = null;
			synchronized (persistentData) {
				data = persistentData.poll();
				if (data!=null) {
					publishSuccess = false;
					try {
						GoFlowFactory.getSingleton().getSenderClient().publishEvent(data.getRequestId(), locationId, topicResp, data.getData(), this);
						GoFlowFactory.getSingleton().dataSent(data.getRequestId()+"");
						successfull = true;
						publishSuccess = true;
					} catch (GoFlowException gfe) {
						System.out.println("Unable to send crowdsourced data, will retry later");
						publishSuccess = false;
					} catch (NullPointerException npe) {
						System.out.println("Unable to send crowdsourced data, will retry later");
						publishSuccess = false;
						stop = true;
					} catch (Exception e2) {
						System.out.println("Unable to send crowdsourced data, will retry later");
						publishSuccess = false;
						stop = true;
					}
				} 
			}
			if (data==null) break;
			if (publishSuccess) callback.successPush(data.getRequestId());
			else if ((options&SET_RETRY)==GoFlowPushTask.SET_RETRY) {
				requestsFailed.add(data);
				callback.delayedPush(data.getRequestId());
			} else callback.failedPush(data.getRequestId());
			if (publishSuccess) {
				// Fetched again from the factory after each successful publish, replacing any
				// manager given to setIncentiveMgr.
				mIncentiveManager = GoFlowFactory.getSingleton().getIncentiveManager();
				if (mIncentiveManager != null) {
					mIncentiveManager.newCrowdsourcingInfo();
				}
			}
			// Without a sender client, or on another fault, this pass ends once the item is handled.
			if (stop) break;
		}
		// Put the failed push requests back in the queue so they are retried
		synchronized (persistentData){
			if (requestsFailed.size()>0) { 
				persistentData.addAll(requestsFailed); 
				requestsFailed.clear();
				synchronized (moreData) { moreData.notify(); }
			}
		}
	}
	protected void setIncentiveMgr(IncentiveManager im) {
		mIncentiveManager  = im;
	}
	@Override
	public void eventPublicatonSucceeded() {
	}
	@Override
	public void eventPublicatonFailed() {
	}
}
