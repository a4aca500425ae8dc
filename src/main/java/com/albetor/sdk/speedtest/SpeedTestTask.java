/*
 * Runs a speed test off the main thread as an Android AsyncTask. start checks the ProbeSource and
 * executes the task, and doInBackground calls probe. probe can add the target host's DNS address
 * to the address list, then runs one NioSpeedTester per request over all the addresses.
 * onPostExecute, on the main thread, flags results for the DNS address and passes them, together
 * with the listener, to the ResultCallback from ProxyManager if one is set.
 */
package com.albetor.sdk.speedtest;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.albetor.sdk.callback.ResultCallback;
import com.albetor.sdk.proxy.ProxyManager;
import com.albetor.sdk.utils.DnsResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * 测速异步任务
 */
public final class SpeedTestTask extends AsyncTask<Object, Void, List<SpeedResult>>
{
    private static final String TAG = "SpeedTestor";
    
    private final ProbeSource source;
    
    private SpeedTestResult.SpeedTestListener listener;
    
    private String targetHost;
    
    private String dnsIp;
    
    public SpeedTestTask(ProbeSource source) {
        this.source = source;
    }
    
    private List<SpeedResult> probe() {
        List<SpeedResult> speedResults = null;
        try {
            List<String> ips = source.getIps();
            List<String> requests = source.buildRequests();

            // 将加速 url 域名对应的 DNS ip 也作为探测节点
            if (targetHost != null) {
            	// The target host is read here on the background thread, so setTargetHost must be
            	// called before start. A resolved address is added to the list the source
            	// returned, unless the list already holds it.
            	dnsIp = DnsResolver.resolve(targetHost);
                if (dnsIp != null && !ips.contains(dnsIp))
                    ips.add(dnsIp);
                String msg = "destHost: " + targetHost + ", fromDnsIp: " + dnsIp;
            }

            for (String ip : ips) {
                String msg = "ip: " + ip;
            }
            
            speedResults = new ArrayList<SpeedResult>();
            // Each request's results are appended in turn; a tester that throws adds nothing, and
            // the remaining requests still run.
            for (String req : requests) {
                try {
                    NioSpeedTester st = new NioSpeedTester(ips, req);
                    speedResults.addAll(st.measure());
                } catch (Throwable t) {
                } 
            }
        } catch (Throwable t) {
            // A failure outside a single tester, such as one from the source, yields null, which
            // onPostExecute ignores.
            speedResults = null;
        } 
        return speedResults;
    }

    private void markDnsResults(List<SpeedResult> speedResults) {
        // mark results that from dns
        if (!TextUtils.isEmpty(dnsIp)) {
            for (SpeedResult result : speedResults) {
                if (result.getNode().equals(dnsIp)) {
                    result.setFromDns(true);
                }
            }
        }
    }
    
    public final void start() {
        // When the source is not ready the listener is told instead of the task running, so
        // setListener must come first in that case.
        if (source.isReady())
            execute(new Void[0]);
        else
        	listener.onFailure("condition is not met");
    }

    public final void setListener(SpeedTestResult.SpeedTestListener listener) {
        this.listener = listener;
    }
    
    public final void setTargetHost(String targetHost) {
        this.targetHost = targetHost;
    }
    
	@Override
	protected final List<SpeedResult> doInBackground(Object... params)
	{
		return probe();
	}

	@Override
	protected final void onPostExecute(List<SpeedResult> speedResults)
	{
		// Null or empty results deliver nothing, not even a failure notice to the listener.
		if (speedResults == null || speedResults.isEmpty())
			return;

		try
		{
			markDnsResults(speedResults);
			SpeedTestResult speedTestResult = new SpeedTestResult(listener, speedResults);
			ResultCallback resultCallback = ProxyManager.getResultCallback();
            if (resultCallback != null) {
            	resultCallback.onResult(speedTestResult);
            }
		}
		catch (Throwable localThrowable)
		{
		}
	}
}
