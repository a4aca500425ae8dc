/*
 * Tracks one address's probe for NioSpeedTester. receiveData turns the first response chunk into a
 * response time and an HTTP status code, while markFailed records code -1 instead. The tester uses
 * isStarted, isResponded and isFailed to decide which probes still need timeout checks and when
 * all are done.
 */
package com.albetor.sdk.speedtest;

import com.google.a.a_2;

/**
 * Per-address probe state; startTime is set when the connect starts and again when the request
 * has been sent.
 */
public final class ProbeConnection
{
	private a_2 response;

	public long startTime = 0L;
	private boolean responded = false;
	private boolean failed = false;

	private final SpeedResult result = new SpeedResult();

	public ProbeConnection(String host)
	{
		result.setNode(host);
	}

	private void setResponse(a_2 response) {
	    this.response = response;
	}
	
	/**
	 * Reads the code from the first line. Example: "HTTP/1.1 200 OK\r\n" splits into three tokens
	 * and gives 200. A first line with only two tokens, data without a CRLF, or a non-numeric code
	 * leaves -1.
	 */
	private static int parseStatusCode(byte[] data) {
        String rawStr = null;
        int statusCode = -1;
        try {
            // The bytes are decoded with the platform default charset.
            rawStr = new String(data);
            int crlf = -1;
            crlf = rawStr.indexOf("\r\n");
            if (crlf != -1) {
                String firstLine = rawStr.substring(0, crlf);
                String[] tmpStr = firstLine.split(" ");
                if (tmpStr.length > 2) {
                    statusCode = Integer.parseInt(tmpStr[1]);
                }
            }
        } catch (NumberFormatException e) {
        } catch (Throwable t) {
        } 
        return statusCode;
    }
	
	public final SpeedResult getResult() {
		return result;
	}

	public final void receiveData(byte[] data)
	{
		try
		{
			responded = true;
			// Example: a request sent at t=1200 ms and a chunk read at t=1350 give 150.
			result.setResponseTime(
                (int) (System.currentTimeMillis() - startTime));
            result.setResponseCode(parseStatusCode(data));
            if (this.response != null) {
                a_2 resp = this.response;
            }
		}
		catch (Throwable localThrowable)
		{
		}
	}

	public final boolean isResponded() {
		return responded;
	}

	public final boolean isFailed() {
		return failed;
	}

	/**
	 * Relies on startTime being 0 until the connect starts.
	 */
	public final boolean isStarted() {
		return startTime > 0L;
	}

	public final void markStarted() {
		this.startTime = System.currentTimeMillis();
	}

	public final void markFailed() {
		failed = true;
		result.setResponseCode(-1);
	}
}
