/*
 * A request is either performed at once on the calling thread or added to a priority queue that
 * daemon worker threads drain. Both paths end in perform, which fills status and data and appends
 * the request to a done list. Update drains that list and passes each result to
 * nativeOnRequestDone. mQueue's monitor guards the queue, mOrder and mGeneration and carries the
 * wait/notify between request and the workers. mDone has its own lock, so finishing a request
 * never waits on queueing.
 */
package com.norterel.android.jgxcore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.PriorityQueue;

/**
 * The engine's HTTP requests: GETs queued by priority and done on worker threads (or on the
 * caller's thread when not async). Update hands each finished one to the engine on the update
 * thread.
 */
public class JNIHttpHub {
	/** One request; status and data are set when it is done. */
	public static class Request implements Comparable<Request> {
		/**
		 * A value from the engine, handed back unchanged in nativeOnRequestDone.
		 */
		public final int cobj;
		/** 0 while pending, then the HTTP status, or -1 when no response came. */
		public volatile int status = 0;
		/** The body; empty when no response came. */
		public byte[] data = null;
		final String url;
		final int priority;
		/**
		 * Taken from a counter under the queue lock, so it rises with each request and breaks
		 * priority ties.
		 */
		final long order;

		Request(String url, int cobj, int priority, long order) {
			this.url = url;
			this.cobj = cobj;
			this.priority = priority;
			this.order = order;
		}

		/** The highest priority first; the same priority in the order asked. */
		@Override
		public int compareTo(Request other) {
			// Example: priorities 5 and 2 put the 5 first. Two requests both at priority 3, with
			// orders 7 and 9, come out 7 then 9.
			if (priority != other.priority)
				return priority > other.priority ? -1 : 1;
			return Long.compare(order, other.order);
		}
	}

	private final PriorityQueue<Request> mQueue = new PriorityQueue<Request>();
	private final ArrayList<Request> mDone = new ArrayList<Request>();
	/** freeThreads moves it on; workers started before then stop. */
	private int mGeneration = 0;
	private long mOrder = 0;

	public JNIHttpHub(JNIApp app) {
	}

	public void initThread(int count) {
		final int generation;
		synchronized (mQueue) {
			// Each worker remembers the generation it started in; any freeThreads after this point
			// makes every one of them exit at its next check.
			generation = mGeneration;
		}
		for (int i = 0; i < count; i++) {
			Thread worker = new Thread("JNIHttpHub") {
				@Override
				public void run() {
					while (true) {
						Request request;
						synchronized (mQueue) {
							try {
								// The condition is re-checked after every wake, because another
								// worker may already have emptied the queue.
								while (generation == mGeneration && mQueue.isEmpty())
									mQueue.wait();
							} catch (InterruptedException e) {
								return;
							}
							if (generation != mGeneration)
								return;
							// perform runs outside the lock, so a slow network call holds up
							// neither the other workers nor request.
							request = mQueue.poll();
						}
						perform(request);
					}
				}
			};
			worker.setDaemon(true);
			worker.start();
		}
	}

	/** Stops the workers once their current request is done; requests still queued stay queued. */
	public void freeThreads() {
		synchronized (mQueue) {
			mGeneration++;
			mQueue.notifyAll();
		}
	}

	/** Hands every request done since the last call to the engine, once each. */
	public void Update() {
		Request[] done;
		synchronized (mDone) {
			done = mDone.toArray(new Request[mDone.size()]);
			mDone.clear();
		}
		for (Request request : done)
			nativeOnRequestDone(request.cobj, request.status, request.data);
	}

	/**
	 * Queues a GET of url, or with async 0 does it before returning. Its result reaches the engine
	 * from Update either way. flag is not used.
	 */
	public Object request(String url, int cobj, int async, int priority, int flag) {
		Request request;
		synchronized (mQueue) {
			request = new Request(url, cobj, priority, mOrder++);
			if (async != 0) {
				mQueue.add(request);
				// One request needs only one worker, so notify wakes just one.
				mQueue.notify();
				return request;
			}
		}
		// With async 0 the network call blocks the caller. The result still waits for the next
		// Update rather than being reported here.
		perform(request);
		return request;
	}

	private void perform(Request request) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(request.url));
			HttpEntity entity = response.getEntity();
			byte[] data = entity == null ? null : EntityUtils.toByteArray(entity);
			// A response without an entity gets an empty body rather than null, so data is never
			// null once perform has finished.
			request.data = data == null ? new byte[0] : data;
			request.status = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			request.data = new byte[0];
			request.status = -1;
		} finally {
			// Each request uses its own client, which is shut down whether or not execute
			// succeeded.
			client.getConnectionManager().shutdown();
		}
		synchronized (mDone) {
			mDone.add(request);
		}
	}

	private native void nativeOnRequestDone(int cobj, int status, byte[] data);
}
