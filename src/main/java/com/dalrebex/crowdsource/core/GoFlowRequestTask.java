/*
 * Exchanges crowdsourced requests and data for one location over publish/subscribe. sendRequest
 * publishes a serialized request on the request class id plus "Request", and the listening methods
 * subscribe this object either to that topic or to the data class id plus "Response". Each send,
 * start and stop runs on a new short-lived thread and keeps its client in a field, so repeated
 * starts reuse one registration. All incoming events land in eventPublished, which dispatches on
 * the topic suffix. Requests go to receiveRequest, while responses are checked against the
 * CLASS_VERSION numbers read in the constructor and then delivered through updatePull.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowRequest;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.CallbackSubscriber;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class GoFlowRequestTask <D extends GoFlowData, R extends GoFlowRequest> extends Thread
implements CallbackPublisher, CallbackSubscriber {

	private Class<D> clazz;
	private GoFlowRequest csRequest;
	private GoFlowRequestCallback<D, R> callback;
	private List<D> results;
	private String locationId;
	/**
	 * Read from the CLASS_VERSION field of the location and value classes in the constructor; null
	 * when that read fails.
	 */
	private Integer locationClassVersionNumber;
	private Integer valueClassVersionNumber;

	String classId = null;

	/**
	 * Builds an instance of the data class to read its class id. Through locationClass and
	 * dataClass it also builds instances of the location and value classes, whose public
	 * CLASS_VERSION field gives the local versions. Any failure leaves the matching field null
	 * instead of throwing.
	 */
	@SuppressWarnings("rawtypes")
	public GoFlowRequestTask(Class<D> clazz, GoFlowRequest csRequest, GoFlowRequestCallback<D, R> callback)	{
		this.csRequest = csRequest;
		this.callback = callback;
		this.clazz = clazz;
		
		//Get the class id from a dummy instance of the data class
		D dummy = null;
		try { 
			dummy = clazz.newInstance();
			classId = dummy.getClassId();
		} catch (Exception e) {
			dummy = null;
		}
		
		// Version info
		//locationClass
		try{
			if (dummy!=null) {
				Class locationClazz = dummy.locationClass();
				GoFlowLocation locationTest = (GoFlowLocation) locationClazz.newInstance();
				Field f = locationClazz.getField("CLASS_VERSION");
				locationClassVersionNumber = (Integer) f.get(locationTest);
			}
		}
		catch (Exception e) { locationClassVersionNumber = null;}
		//valueClass
		try{
			if (dummy!=null) {
				Class valueClazz = dummy.dataClass();
				GoFlowValue valueTest = (GoFlowValue) valueClazz.newInstance();
				Field f = valueClazz.getField("CLASS_VERSION");
				valueClassVersionNumber = (Integer) f.get(valueTest);
			}
		}
		catch (Exception e) { valueClassVersionNumber = null;}
	}

	/**
	 * Each client stays null until first use and is reset to null when registration fails or after
	 * unregistering, so a later call obtains and registers a client again.
	 */
	EventPublisherClient requestSender = null;
	EventSubscriberClient requestReceiver = null;
	EventSubscriberClient dataReceiver = null;

	public void sendRequest(){
		Thread t = new Thread() {
			public void run() {
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
				Gson gson = gsonBuilder.create();
				csRequest.setUID();
				String json = gson.toJson(csRequest);
				locationId = csRequest.getLocationId();
				String topicReq = csRequest.getClassId()+"Request";

				// Locking on the task makes concurrent sendRequest threads create and start only
				// one publisher; if startPublisher fails, the field is reset and failedPull is
				// reported.
				synchronized (GoFlowRequestTask.this) {
					if (requestSender==null) { 
						requestSender = GoFlowFactory.getSingleton().getSenderClient();
						try { requestSender.startPublisher(locationId); } catch (GoFlowException e) { requestSender = null; notifyCallback(false, false); return; }
					}
				}
				try {
					// The event id is the current time in milliseconds; a publish failure is
					// reported through failedPull.
					requestSender.publishEvent(System.currentTimeMillis(), locationId, topicReq, json.getBytes(), GoFlowRequestTask.this);
				} catch (GoFlowException e) {
					notifyCallback(false, false); 
				}
			};
		};
		t.start();	
	}
	/**
	 * Subscribes this task to the data class's response topic unless it is already subscribed; a
	 * registration error resets the client and reports failedPull.
	 */
	public void startListeningForData() {
		Thread t = new Thread() {
			public void run() {
				locationId = csRequest.getLocationId();
				String topicResp = classId+"Response";

				if (dataReceiver==null) { 
					dataReceiver = GoFlowFactory.getSingleton().getReceiverClient();
					try { dataReceiver.registerSubscriber(locationId, topicResp, GoFlowRequestTask.this); } catch (Exception e) { dataReceiver = null; notifyCallback(false, false); return; }
				}
			};
		};
		t.start();	
	}
	/**
	 * The client is dropped even when unregistering throws, so a later startListeningForData
	 * registers again.
	 */
	public void stopListeningForData() {
		Thread t = new Thread() {
			public void run() {
				locationId = csRequest.getLocationId();
				String topicResp = classId+"Response";
				if (dataReceiver != null) {
					try {
						dataReceiver.unregisterSubscriber(locationId, topicResp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dataReceiver = null;
				}
			};
		};
		t.start();	
	}
	public void startListeningForRequests() {
		Thread t = new Thread() {
			public void run() {
				locationId = csRequest.getLocationId();
				// Holds the request topic built from the request's class id, the same topic
				// sendRequest publishes on.
				String topicResp = csRequest.getClassId()+"Request";
				if (requestReceiver==null) { 
					requestReceiver = GoFlowFactory.getSingleton().getReceiverClient();
					try { requestReceiver.registerSubscriber(locationId, topicResp, GoFlowRequestTask.this); } catch (Exception e) { requestReceiver = null; notifyCallback(false, false); return; }
				}
			};
		};
		t.start();	
	}

	public void stopListeningForRequests() {
		Thread t = new Thread() {
			public void run() {
				locationId = csRequest.getLocationId();
				String topicResp = csRequest.getClassId()+"Request";
				if (requestReceiver != null) {
					try {
						requestReceiver.unregisterSubscriber(locationId, topicResp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					requestReceiver = null;
				}
			};
		};
		t.start();
	}
	/**
	 * A true result with stored results gives updatePull. A false result, or a true one before any
	 * results exist, gives failedPull. A null callback gets nothing.
	 */
	public void notifyCallback(boolean result, boolean self) {
		if (result) {
			if (callback!=null) {
				if (results!=null) callback.updatePull(results, self);
				else callback.failedPull();
			}
		}
		else if (callback!=null) callback.failedPull();
	}
	public void notifyCallbackInvalid(boolean locationCompatible, boolean valueCompatible) {
		callback.invalidVersion(locationCompatible, valueCompatible);
	}

	@Override
	public void eventPublished(String channel, String topic, long eventId, boolean self, final byte[] messageData) {
		// A null payload counts as a failed pull. Payloads are decoded with the platform default
		// charset, matching getBytes on the sending side. Topics ending in neither suffix are
		// ignored.
		if (messageData==null) { notifyCallback(false, self); return; }
		String messageStr = new String(messageData);
		if (topic.endsWith("Request")) {
			try {
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
				Gson gson = gsonBuilder.create();
				@SuppressWarnings("unchecked")
				R requestFound = (R) gson.fromJson(messageStr, csRequest.getClass());
				if (requestFound==null) return;
				callback.receiveRequest(requestFound, self);
			} catch (Exception e) { return; }
		} else if (topic.endsWith("Response")) {
			try {
				// Check the version of the location data
				boolean compatibleVersionsLoc = true;
				boolean compatibleVersionsVal = true;
				try {
					JsonParser jsonParser = new JsonParser();
					// The payload is parsed a second time as a tree to read CLASS_VERSION inside
					// crowdSourcedLocation and crowdSourcedValue; getAsString followed by parseInt
					// accepts either a number or a numeric string.
					JsonObject jsonObject = jsonParser.parse(messageStr).getAsJsonObject();
					Integer locationVersion = null;
					JsonObject jsonLocation = jsonObject.getAsJsonObject("crowdSourcedLocation");
					JsonElement jsonVersionLoc = jsonLocation.get("CLASS_VERSION");
				
					if (jsonVersionLoc!=null)
					{
						try {
							String locationVersionStr = jsonVersionLoc.getAsString();
							locationVersion = Integer.parseInt(locationVersionStr);
						} catch (Exception e) {}
					}
					
					Integer valueVersion = null;
					JsonObject jsonValue = jsonObject.getAsJsonObject("crowdSourcedValue");
					JsonElement jsonVersionVal = jsonValue.get("CLASS_VERSION");
					if (jsonVersionVal!=null)
					{
						try {
							String valueVersionStr = jsonVersionVal.getAsString();
							valueVersion = Integer.parseInt(valueVersionStr);
						} catch (Exception e) {}
					}
					
					// A missing version on either side ends the check and leaves the remaining flags compatible
					if (locationVersion.intValue()!=locationClassVersionNumber.intValue()) compatibleVersionsLoc = false;
					if (valueVersion.intValue()!=valueClassVersionNumber.intValue()) compatibleVersionsVal = false;
				} catch (Exception e) {};

				// Example: a local location version of 2 against a message version of 3, with
				// matching value versions, gives invalidVersion(false, true) and the data is not
				// delivered.
				if (!compatibleVersionsLoc||!compatibleVersionsVal) 
				{
					notifyCallbackInvalid(compatibleVersionsLoc, compatibleVersionsVal); return;
				}
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
				Gson gson = gsonBuilder.create();

				// Read into the task's data class; a parse error or a null result becomes
				// failedPull.
				D responseFound = (D) gson.fromJson(messageStr, clazz);
				if (responseFound!=null) {
					// Results are replaced, not appended, so each response delivers a one-item
					// list.
					results = new ArrayList<D>();
					results.add(responseFound);
					notifyCallback(true, self);
				}
				else notifyCallback(false, self);
			} catch (Exception e) {
				notifyCallback(false, self); return; }
		}
	}

	@Override
	public void eventPublicatonSucceeded() {
	}

	@Override
	public void eventPublicatonFailed() {
	}

}
