/*
 * Supplies the addresses to probe, the raw HTTP requests to send, and a readiness check.
 */
package com.albetor.sdk.speedtest;

import java.util.List;

public interface ProbeSource {

	List<String> getIps();

	List<String> buildRequests();

	boolean isReady();
}
