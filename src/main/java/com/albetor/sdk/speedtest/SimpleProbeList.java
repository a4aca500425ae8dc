/*
 * Probe source that takes its addresses from the caller and always sends one fixed HTTP/1.0 GET
 * for a cache_object URL, so each address is probed once per run.
 */
package com.albetor.sdk.speedtest;

import java.util.ArrayList;
import java.util.List;

public final class SimpleProbeList implements ProbeSource {

	private final List<String> ips;

	public SimpleProbeList(List<String> ips) {
		this.ips = ips;
	}

	@Override
	public final List<String> getIps() {
		return ips;
	}

	@Override
	public final List<String> buildRequests() {
		StringBuffer header = new StringBuffer()
				.append("GET cache_object://localhost/test HTTP/1.0\r\n")
				.append("Accept: */*\r\n").append("\r\n");
		List<String> requests = new ArrayList<String>();
		requests.add(header.toString());
		return requests;
	}

	@Override
	public final boolean isReady() {
		// Always ready, so SpeedTestTask.start always executes.
		return true;
	}
}
