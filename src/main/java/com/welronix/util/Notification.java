/*
 * Immutable value object holding a notification's name, its sender and an optional userInfo map;
 * the two-argument constructor leaves userInfo null.
 */
package com.welronix.util;

import java.util.Map;

/** A message posted through NotificationCenter: a name, the sending object and optional extra data. */
public class Notification {
	private final String name;
	private final Object object;
	private final Map<String, ?> userInfo;

	public Notification(String name, Object object) {
		this(name, object, null);
	}

	public Notification(String name, Object object, Map<String, ?> userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	public String getName() {
		return name;
	}

	public Object getObject() {
		return object;
	}

	/** The extra data, or null when none was posted. */
	public Map<String, ?> getUserInfo() {
		return userInfo;
	}

	@Override
	public String toString() {
		// The userInfo part is appended only when it is present.
		return "Notification " + name + " from " + object + (userInfo != null ? " " + userInfo : "");
	}
}
