/*
 * Frees native objects after their Java owners are garbage collected. Each reference registers its
 * owner with one shared queue, and a single daemon thread takes enqueued references and calls
 * destroyNow. That call runs the destroyer at most once, and not at all if invalidate got there
 * first. The static pending set holds every reference strongly until then, because a phantom
 * reference that is itself unreachable is never enqueued.
 */
package com.welronix.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Ties a native object to a Java owner: once the owner has been garbage collected, a daemon
 * thread calls destroyer.destroy(nativeObject), unless invalidate() was called first. The
 * reference keeps itself reachable until then, so callers may drop it.
 */
public class NativeObjectDestructionReference extends PhantomReference<Object> {
	private static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
	/**
	 * Identity-based, so two references never merge into one entry. It is synchronized because
	 * constructors run on any thread while the cleanup thread removes entries.
	 */
	private static final Set<NativeObjectDestructionReference> pending = Collections
			.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<NativeObjectDestructionReference, Boolean>()));

	static {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						((NativeObjectDestructionReference) queue.remove()).destroyNow();
					} catch (InterruptedException e) {
						// keep waiting
					} catch (Throwable t) {
						// A failing destroyer is logged and the loop goes on, so one failure does
						// not stop later cleanups.
						Log.e("Native object destruction failed", t);
					}
				}
			}
		}, "NativeObjectDestruction");
		thread.setDaemon(true);
		thread.start();
	}

	private final long nativeObject;
	private final NativeObjectDestroyer destroyer;
	private boolean valid = true;

	public NativeObjectDestructionReference(Object owner, long nativeObject, NativeObjectDestroyer destroyer) {
		super(owner, queue);
		this.nativeObject = nativeObject;
		this.destroyer = destroyer;
		pending.add(this);
	}

	private void destroyNow() {
		boolean run;
		// Reading and clearing valid under the lock lets destroyNow and invalidate agree on a
		// single winner.
		synchronized (this) {
			run = valid;
			valid = false;
		}
		pending.remove(this);
		if (run) {
			destroyer.destroy(nativeObject);
		}
	}

	/** The native object must not be destroyed (it was freed already, or went with its GL context). */
	public void invalidate() {
		synchronized (this) {
			valid = false;
		}
		pending.remove(this);
	}

	/** True until invalidate() is called or the native object has been destroyed. */
	public synchronized boolean isValid() {
		return valid;
	}
}
