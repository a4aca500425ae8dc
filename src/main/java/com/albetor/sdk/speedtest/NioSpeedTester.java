/*
 * Measures HTTP response latency to a list of addresses on port 80 with one non-blocking selector.
 * measure drives the work: connectAll opens a socket per address, then a loop of one-second
 * selects finishes connects, writes the request, reads the first response chunk and expires probes
 * older than 20 seconds. The loop ends when allDone sees every registered probe answered or
 * failed. Each address's state lives in a ProbeConnection that is attached to its key and also
 * kept in probes, so collectResults can read it after closeAll has shut the sockets and the
 * selector. An instance is single-use, since measure closes the selector the constructor opened.
 */
package com.albetor.sdk.speedtest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class NioSpeedTester {

	private static final String TAG = "NioSpeedTestImpl";

	private static final int PORT = 80;

	private static final int TIMEOUT_MS = 20000;

	private static final int SELECT_TIMEOUT_MS = 1000;

	private final String request;

	private final List<String> ips;

	private final Selector selector;

	/**
	 * Addresses for which connectHost threw; collectResults reports them with code -1 and time 0.
	 */
	private final List<String> failedHosts;

	/**
	 * Probes in connect order, which is the order collectResults reports them in.
	 */
	private final List<ProbeConnection> probes;

	public NioSpeedTester(List<String> ips, String request) throws IOException {
		this.ips = ips;
		this.request = request;
		this.selector = Selector.open();
		failedHosts = new ArrayList<String>();
		probes = new ArrayList<ProbeConnection>();
	}

	private void connectHost(String ip, int idx) throws IOException {
		SocketChannel sc = SocketChannel.open();
		sc.configureBlocking(false);
		// A non-blocking connect usually returns at once; completion is signalled later through
		// OP_CONNECT.
		sc.connect(new InetSocketAddress(ip, PORT));
		ProbeConnection pc = new ProbeConnection(ip);
		// Starts the 20-second clock for the connect phase; handleSelectedKeys restarts it once
		// the request is written.
		pc.markStarted();
		probes.add(pc);
		sc.register(selector, SelectionKey.OP_CONNECT, pc);
	}

	/**
	 * Only the first read of up to 1024 bytes counts; the key is cancelled and the socket closed
	 * after it, so later bytes are never read.
	 */
	private static void readResponse(SelectionKey key) throws IOException {
		ProbeConnection pc = (ProbeConnection) key.attachment();
		if (pc == null)
			return;

		SocketChannel sc = (SocketChannel) key.channel();
		ByteBuffer bb = ByteBuffer.allocate(1024);
		int len = sc.read(bb);
		if (len > 0) {
			((Buffer) bb).flip();
			byte[] data = new byte[len];
			System.arraycopy(bb.array(), 0, data, 0, len);
			pc.receiveData(data);
			key.cancel();
			sc.close();
		}
	}

	private void connectAll() {
		String ip = null;
		int idx = 0;
		for (Iterator<String> iter = ips.iterator(); iter.hasNext(); idx++) {
			ip = iter.next();
			try {
				connectHost(ip, idx);
			} catch (Throwable t) {
				new StringBuilder(String.valueOf(ip))
						.append(" connect error").toString();
				failedHosts.add(ip);
			}
		}
	}

	private void closeAll() throws IOException {
		Iterator<SelectionKey> iter = selector.keys().iterator();

		while (iter.hasNext()) {
			SelectionKey key = iter.next();
			if (key.channel().isOpen()) {
				try {
					key.channel().close();
				} catch (IOException e) {
				}
			}
		}
		if (selector.isOpen())
			selector.close();
	}

	/**
	 * A probe is timed from its connect, then again from its request once that is sent.
	 */
	private void checkTimeouts() {
		long currentTime = System.currentTimeMillis();
		Iterator<SelectionKey> iter = selector.keys().iterator();

		while (iter.hasNext()) {
			SelectionKey key = iter.next();
			ProbeConnection pc = (ProbeConnection) key.attachment();
			if ((pc == null) || (pc.isResponded())
					|| (!pc.isStarted()))
				continue;
			// Example: a request written at t=5000 ms is failed by the first check at or after
			// t=25000, which can come up to about a second later because of the select wait.
			if (currentTime >= pc.startTime + TIMEOUT_MS) {
				pc.markFailed();
				// Cancelling stops the failed probe from being selected again, and allDone still
				// counts it as done through isFailed.
				key.cancel();
				try {
					key.channel().close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Keys without an attachment are ignored. With no keys at all the result is true, so measure
	 * ends after one select when every connect threw.
	 */
	private boolean allDone() {
		boolean result = true;
		Iterator<SelectionKey> iter = selector.keys().iterator();

		while (iter.hasNext()) {
			SelectionKey key = iter.next();
			ProbeConnection pc = (ProbeConnection) key.attachment();
			if ((pc == null) || (pc.isResponded()) || (pc.isFailed()))
				continue;
			result = false;
			break;
		}

		return result;
	}

	private final List<SpeedResult> collectResults() {
		List<SpeedResult> results = new ArrayList<SpeedResult>();
		for (Iterator<ProbeConnection> iter = probes.iterator(); iter
				.hasNext();) {
			ProbeConnection pc = iter.next();
			SpeedResult psr = pc.getResult();
			// A failed probe is reported with the full timeout as its time, and with code -1 from
			// markFailed.
			if (pc.isFailed()) {
				psr.setResponseTime(TIMEOUT_MS);
			}
			results.add(pc.getResult());
		}

		for (Iterator<String> iter = failedHosts.iterator(); iter.hasNext();) {
			String failedHost = iter.next();
			SpeedResult psr = new SpeedResult();
			psr.setNode(failedHost);
			psr.setResponseTime(0);
			psr.setResponseCode(-1);
			results.add(psr);
		}

		return results;
	}

	private void handleSelectedKeys() throws ClosedChannelException, IOException {
		Set<SelectionKey> keys = selector.selectedKeys();

		Iterator<SelectionKey> iter = keys.iterator();
		while (iter.hasNext()) {
			SelectionKey key = iter.next();
			// The selector never clears its selected set, so the key must be removed here or it
			// would be handled again after the next select.
			iter.remove();
			if (!key.isValid())
				continue;
			SocketChannel sc = (SocketChannel) key.channel();
			if (key.isConnectable()) {
				try {
					// finishConnect may return false while the handshake is still running; the key
					// then stays registered for OP_CONNECT and is tried again.
					if (sc.isConnectionPending() && sc.finishConnect()) {
						sc.write(ByteBuffer.wrap(request.getBytes()));
						ProbeConnection pc = (ProbeConnection) key.attachment();
						// Restarting the clock here makes responseTime measure the time from
						// request to first bytes, not including connect time.
						pc.startTime = System.currentTimeMillis();
						// Registering the channel again with the same selector replaces its
						// interest set with OP_READ and keeps the same probe attached.
						sc.register(selector, SelectionKey.OP_READ, pc);
					}
				} catch (IOException e) {
					// A refused or broken connect fails its probe and closes its socket.
					((ProbeConnection) key.attachment()).markFailed();
					sc.close();
				}
			} else if (key.isReadable())
				readResponse(key);
		}
	}

	public final List<SpeedResult> measure() {
		connectAll();

		while (true) {
			try {
				// select waits at most one second, so checkTimeouts runs about once a second even
				// when nothing is ready.
				if (selector.select(SELECT_TIMEOUT_MS) > 0)
					handleSelectedKeys();
				checkTimeouts();
				if (allDone()) {
					break;
				}
			} catch (ClosedSelectorException e) {

			} catch (Throwable t) {

			}
		}
		try {
			closeAll();
		} catch (IOException e) {
		}

		// Results come from probes and failedHosts, which outlive the closed selector.
		return collectResults();
	}
}
