/*
 * A plain bean with no logic of its own: a payload string, the channel and topic that route it,
 * the ids of its source and session, and a numeric request id. No field has a default beyond null
 * or 0, so a reader must allow for any of them being unset.
 */
package com.dalrebex.revent.core;

/**
 * The message that publishers send through the broker and subscribers read, as JSON.
 */
public class JEventMessage {

	private String content;
	private long requestId;
	private String sourceId;
	private String channel;
	private String topic;
	private String sessionId;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
