package org.lanvaren.client;

/** One node's answer to an invalidation: the node's URL and its reply text. */
public class InvalidationResponse {

	private final String nodeUrl;
	private final String reply;

	public InvalidationResponse(String nodeUrl, String reply) {
		this.nodeUrl = nodeUrl;
		this.reply = reply;
	}

	public String getNodeUrl() {
		return nodeUrl;
	}

	public String getReply() {
		return reply;
	}
}
