/*
 * Probe source that sends one HTTP/1.1 GET per map entry to every address. The entry's key becomes
 * the request target and its value the MATO-ID header. isReady holds only for a non-null,
 * non-empty map, and SpeedTestTask.start checks it before buildRequests can run.
 */
package com.albetor.sdk.speedtest;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class HttpProbeList implements ProbeSource {

	private final List<String> ips;
	private final Map<String, String> hostHeaders;

	public HttpProbeList(List<String> ips, Map<String, String> hostHeaders) {
		this.ips = ips;
		this.hostHeaders = hostHeaders;
	}

	@Override
	public final List<String> getIps() {
		return ips;
	}

	@Override
	public final List<String> buildRequests() {
		List<String> requests = new ArrayList<String>();
		Iterator<Map.Entry<String, String>> iter = hostHeaders.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> pair = iter.next();
			String origin = pair.getKey();
			String targetUrl = pair.getValue();
			// Example: entry ("/a", null) yields "GET /a HTTP/1.1", an empty MATO-ID header, the
			// Cache-Control and Accept lines, then the blank line that ends the headers.
			StringBuffer header = new StringBuffer()
					.append(MessageFormat.format("GET {0} HTTP/1.1\r\n",
							new Object[] { origin })).
					append(MessageFormat.format("MATO-ID: {0}\r\n",
							new Object[] { (targetUrl == null) ? "" : targetUrl }))
					.append("Cache-Control: no-cache\r\n")
					.append("Accept: */*\r\n").append("\r\n");
			requests.add(header.toString());
		}

		return requests;
	}

	@Override
	public final boolean isReady() {
		return ((hostHeaders != null) && (!hostHeaders.isEmpty()));
	}
}
