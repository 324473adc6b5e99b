package com.welronix.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A NotificationCenter is a mechanism for passing messages between objects. It allows one
 * object (the sender) to post a message to any other objects that have expressed an interest.
 * 
 * Observers are registered for messages with particular names and senders.  Since multiple
 * objects might have the same name, there are registration methods for specifying all the
 * combinations:
 *  o observers interested in all objects use no sender.
 *  o observers interested in all name notifications use no name.
 *  o if both name and sender are specified, observers are only notified if both the name and 
 *    the sender of the notification matches that of the observer.
 *  
 *  When being notified, the observer's specified method is called with a single notification
 *  parameter.  The notification object contains the name and sender that were posted.
 */
public class NotificationCenter {

	/**
	 * Every center shares one cleanup queue, and the cleanup thread only removes rows from
	 * defaultCenter. The private constructor keeps that the only instance.
	 */
	private static final NotificationCenter defaultCenter = new NotificationCenter();
	private static ReferenceQueue<Object> cleanupQueue = new ReferenceQueue<Object>();

	static {
		// The job of this thread is to get references of GC'd observers and remove them
		// from the observer and table structures.
		Thread cleanupThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
						RowWeakReference r = (RowWeakReference) cleanupQueue.remove();
						synchronized (defaultCenter) {
							defaultCenter.removeRow(r.row);
						}
					} catch (InterruptedException e) {
					}
				}
			}

		}, "Notification Table Cleanup Thread");
		cleanupThread.setDaemon(true);
		cleanupThread.start();
	}

	/** Top level data structure, recording all live observers **/
	private final WeakHashMap<Object, List<Row>> observerLookupTable;

	private final List<Row> noNameNoSender; // List<Row>
	/*
	 * Maps each Object to a mapping of each notification name to List<Row>
	 * all rows have non-null names and non-null senders.
	 */
	private final WeakHashMap<Object, HashMap<String, List<Row>>> table;
	
	/**
	 * Observers not interested in particular notifications, represented by
	 * one or more senders.  All the rows have null names and non-null senders.
	 */
	private final WeakHashMap<Object, List<Row>> noNameTable;

	/**
	 * Observers not interested in particular senders, represented by
	 * one or more notification names.  All the rows have non-null names
	 * and null senders.
	 */
	private final HashMap<String, List<Row>> noSenderTable;

	private NotificationCenter() {
		table = new WeakHashMap<Object, HashMap<String, List<Row>>>();
		noSenderTable = new HashMap<String, List<Row>>();
		noNameTable = new WeakHashMap<Object, List<Row>>();
		noNameNoSender = new ArrayList<Row>();
		observerLookupTable = new WeakHashMap<Object, List<Row>>();
	}

	public static NotificationCenter getDefaultCenter() {
		return defaultCenter;
	}

	/**
	 * Registers an observer for notifications with the given name and/or sender.
	 * Results are undefined if observer or selector is null.
	 * @param observer The object that wishes to be alerted of the notification. The registration
	 * is dropped when this object gets GC'd.
	 * @param selector The selector to be called on the observer with the notification posted as only argument. 
	 * @param name The name of the notification or null for any notifications.
	 * @param sender The object sending notifications or null for notifications from any sender.
	 */
	public void addObserver(Object observer, Method selector, String name, Object sender) {
		if (selector != null) {
			// Makes non-public observer methods invocable through reflection.
			selector.setAccessible(true);
		}
		
		Row row = new Row(observer, selector, name, sender);
		synchronized (this) {
			List<Row> rows = observerLookupTable.get(observer);
			if (rows == null) {
				rows = new ArrayList<Row>();
				observerLookupTable.put(observer, rows);
			}
			rows.add(row);
			
			if (name == null) {
				if (sender == null) {
					noNameNoSender.add(row);
				} else {
					List<Row> list = noNameTable.get(sender);
					if (list == null) {
						list = new ArrayList<Row>();
						noNameTable.put(sender, list);
					}
					list.add(row);
				}
				
			} else if (sender == null) {
				List<Row> list = noSenderTable.get(name);
				if (list == null) {
					list = new ArrayList<Row>();
					noSenderTable.put(name, list);
				}
				list.add(row);
			} else {
				HashMap<String, List<Row>> map = table.get(sender);
				if (map == null) {
					map = new HashMap<String, List<Row>>();
					table.put(sender, map);
				}
				
				List<Row> list = map.get(name);
				if (list == null) {
					list = new ArrayList<Row>();
					map.put(name, list);
				}
				list.add(row);
			}
		}
	}

	/**
	 * Add an observer for a given name and/or sender.
	 * @param observer The object to be notified.
	 * @param selectorName Name of the observer's method taking a single Notification parameter.
	 * @param name The name of the notification or null for any notifications.
	 * @param sender The object sending notifications or null for notifications from any sender.
	 */
	public void addObserver(Object observer, String selectorName, String name, Object sender) {
		Method m = ReflectionUtils.findMethod(observer, selectorName, Notification.class);
		if (m != null) {
			addObserver(observer, m, name, sender);
		} else {
			Log.tagW("NotificationCenter", "No method could be found named \"%s(Notification n)\" on %s for notifications.  "	
										   + "Did you forget to include a Notification object in the method signature?", 
										   selectorName, String.valueOf(observer));
		}
	}

	/**
	 * Adds a block observer to the NotificationCenter. The observer is automatically removed once the reference is dropped. Make sure
	 * to hold a reference to the returned object as long as you wish to continue receiving notifications!
	 * @param name The name of the notification or null for any notifications.
	 * @param sender The object sending notifications or null for notifications from any sender.
	 * @param block The block to execute upon posting of the notification.
	 * @return An object to be held by the calling object as long as they wish to receive notifications of this type.
	 */
	public Object addObserver(String name, Object sender, NotificationRunnable block) {
		// The caller keeps the only strong reference to the wrapper. Once that reference is
		// dropped, the registration is collected.
		RunnableWrapper wrapper = new RunnableWrapper(block);
		addObserver(wrapper, "run", name, sender);
		return wrapper;
	}
	
	@SuppressWarnings("unused")
	private static class RunnableWrapper {
		NotificationRunnable runnable;
		public RunnableWrapper(NotificationRunnable runnable) {
			this.runnable = runnable;
		}
		public void run(Notification n) {
			runnable.run(n);
		}
	}

	public interface NotificationRunnable {
		public void run(Notification n);
	}
	
	/**
	 * Posts a notification to the Notification center.
	 * @param n Notification to send to all interested parties.
	 */
	public void postNotification(Notification n) {
		// Gather all the rows in the table up.  It would be good for this code
		// to be a bit more lazy about the allocation of the result list before the
		// most common cases show up.
		String name = n.getName();
		Object sender = n.getObject();
		// Rows are copied under the lock and invoked after it is released. That way an observer
		// can add or remove observers, or post, without deadlocking or changing a list
		// mid-iteration.
		List<Row> toNotify = new ArrayList<Row>();
		
		synchronized (this) {
			// A notification with no sender matches only the rows that have no sender.
			toNotify.addAll(noNameNoSender);
			List<Row> rows = noSenderTable.get(name);
			if (rows != null) {
				toNotify.addAll(rows);
			}
			if (sender != null) {
				rows = noNameTable.get(sender);
				if (rows != null) {
					toNotify.addAll(rows);
				}
				HashMap<String, List<Row>> senderMap = table.get(sender);
				if (senderMap != null) {
					rows = senderMap.get(name);
					if (rows != null) {
						toNotify.addAll(rows);
					}
				}
			}
		}
		
		// Post the notifications outside of any synchronization.
		for (Row r : toNotify) {
			r.post(n);
		}
	}
	
	/**
	 * Posts a notification to the Notification center with no custom information.
	 * @param name The name of the notification to be posted.
	 * @param sender The object posting the notification.
	 */
	public void postNotification(String name, Object sender) {
		postNotification(new Notification(name, sender));
	}
	
	/**
	 * Posts a notification to the Notification center. 
	 * @param name The name of the notification to be posted.
	 * @param sender The object posting this notification
	 * @param userInfo Custom information associated with this notification. This information can then be accessed
	 * by observers once they have been notified.
	 */
	public void postNotification(String name, Object sender, Map<String,?> userInfo) {
		postNotification(new Notification(name, sender, userInfo));
	}
	
	/**
	 * Remove all observers of this object.  This detects all the registrations
	 * since observerLookupTable is keyed off the observer.
	 * @param observer The observer that is no longer interested in receiving notifications.
	 */
	public void removeObserver(Object observer) {
		removeObserver(observer, null, null);
	}
	
	/**
	 * Remove all observers of this object matching the parameters.
	 * @param observer The observer that no longer wishes to receive notifications.
	 * @param name Name of the notification the observer will no longer receive.
	 * @param sender Sender of the notifications that the observer will no longer receive.
	 */
	public synchronized void removeObserver(Object observer, String name, Object sender) {
		List<Row> rows = observerLookupTable.get(observer);
		List<Row> toRemove = null;
		if (rows != null) {
			for (Row r : rows) {
				// A row whose sender has been collected matches any sender, so stale rows are
				// removed too.
				if (sender != null) {
					if (r.sender == null) {
						continue;
					}
					Object s = r.sender.get();
					if (s != sender && s != null) {
						continue;
					}
				}
				// A null name removes rows regardless of their name. A given name matches only
				// named rows, so rows registered with no name survive it.
				if (name == null || (r.name != null && r.name.equals(name))) {
					if (toRemove == null) {
						toRemove = new ArrayList<Row>();
					}
					toRemove.add(r);
				}
			}
			if (toRemove != null) {
				// Rows are removed through toRemove after the loop, because removing them inside
				// the loop would break the iterator over rows.
				rows.removeAll(toRemove);
				for (Row r : toRemove) {
					removeRow(r);
				}
				if (rows.size() == 0) {
					observerLookupTable.remove(observer);
				}
			}
		}
	}
	
	private void removeRow(Row r) {
		// If the observer or the sender has been collected, the weak maps have already dropped
		// that key. Any entry still left in them goes away with the key.
		Object o = r.observer.get();
		if (o != null) {
			List<Row> rows = observerLookupTable.get(o);
			if (rows != null) {
				rows.remove(r);
				if (rows.size() == 0) {
					observerLookupTable.remove(o);
				}
			}
		}
		
		if (r.sender == null) {
			if (r.name == null) {
				noNameNoSender.remove(r);
			} else {
				List<Row> rows = noSenderTable.get(r.name);
				if (rows != null) {
					rows.remove(r);
					if (rows.size() == 0) {
						noSenderTable.remove(r.name);
					}
				} else {
					Log.tagW("Notification Center", "Inconsistency detected: active observer not present in noSenderTable for %s", r.name);
				}
			}
		} else {
			Object sender = r.sender.get();
			if (sender != null) {
				if (r.name == null) {
					List<Row> rows = noNameTable.get(sender);
					if (rows != null) {
						rows.remove(r);
						if (rows.size() == 0) {
							noNameTable.remove(sender);
						}
					} else {
						Log.tagW("Notification Center", "Inconsistency detected: active observer not present in noNameTable for %s", sender);
					}
				} else {
					HashMap<String, List<Row>> senderNameToListTable = table.get(sender);
					if (senderNameToListTable == null) {
						Log.tagW("Notification Center", "Inconsistency detected: active observer not present in table for %s: %s", sender, r.name);
					} else {
						List<Row> rows = senderNameToListTable.get(r.name);
						if (rows != null) {
							rows.remove(r);
							if (rows.size() == 0) {
								senderNameToListTable.remove(r.name);
								if (senderNameToListTable.size() == 0) {
									table.remove(sender);
								}
							}
						} else {
							Log.tagW("Notification Center", "Inconsistency detected: active observer not present in senderNameToListTable for %s: %s", sender, r.name);
						}
					}
				} 
			}
		}
	}
	

	
	/**
	 * Carries its row so that the cleanup thread can find the registration from the reference that
	 * was enqueued.
	 */
	private static class RowWeakReference extends WeakReference<Object> {
		public Row row;
		
		public RowWeakReference(Object referent, Row row) {
			super(referent, cleanupQueue);
			this.row = row;
		}
	}
	
	private static class Row {
		WeakReference<Object> observer;

		Method selector;

		String name;

		WeakReference<Object> sender;
		
		public Row(Object observer, Method selector, String name, Object sender) {
			// Both references to the observer and the sender point back to this row, so collecting
			// either one removes the whole registration.
			this.observer = new RowWeakReference(observer, this);
			this.selector = selector;
			this.name = name;
			this.sender = (sender == null ? null : new RowWeakReference(sender, this));
		}

		/**
		 * Invokes the selector on the observer, if it is still alive, with the given notification.
		 * @param notification The notification being posted.
		 */
		public void post(Notification notification) {
			Object o = observer.get();
			if (o != null) {
				try {
					// Exceptions thrown by the observer are logged and swallowed, so one failing
					// observer does not stop the others from being notified.
					selector.invoke(o, notification);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					Log.tagE("Notification Center", "Exception raised during posting of notification. Ignoring.", e.getCause());
				}
			}
		}
	}

}
