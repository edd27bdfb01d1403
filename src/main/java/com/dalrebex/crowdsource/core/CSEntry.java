package com.dalrebex.crowdsource.core;

/**
 * One pending entry of the local DB: data waiting to be sent on a channel and topic.
 * The timestamp is the creation time unless it is set.
 *
 * @see GoFlowPersistency
 */
public class CSEntry {

	private String uid;
	private String channel;
	private String topic;
	private String content;
	private long timestamp = System.currentTimeMillis();

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
