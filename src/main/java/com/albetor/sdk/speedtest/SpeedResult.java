/*
 * Carries one probed address's outcome: its node, response time in milliseconds, HTTP status code
 * and whether the address came from DNS; toJson serializes it. The code starts at -1 and the time
 * at 0, so a result that is never updated reads as failed.
 */
package com.albetor.sdk.speedtest;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeedResult {

	private int responseTime;

	private String node;

	private int responseCode = -1;

	private boolean fromDns = false;

	private int getResponseTime() {
		return responseTime;
	}

	private int getResponseCode() {
		return responseCode;
	}

	private boolean isFromDns() {
		return fromDns;
	}

	public final String getNode() {
		return node;
	}

	public final void setResponseTime(int t) {
		this.responseTime = t;
	}

	public final void setNode(String pNode) {
		this.node = pNode;
	}

	public final void setFromDns(boolean isFromDns) {
		this.fromDns = true;
	}

	/**
	 * The JSON keys are node, responseTime, responseCode and fromDNS.
	 */
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("node", this.node);
		json.put("responseTime", this.responseTime);
		json.put("responseCode", this.responseCode);
		json.put("fromDNS", this.fromDns);
		return json;
	}

	public final void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
}
