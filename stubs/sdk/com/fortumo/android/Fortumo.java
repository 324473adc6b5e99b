// Stand-in for Fortumo's Fortumo: every payment answers unpaid unless a test has called setPaidForTest for its service.
package com.fortumo.android;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class Fortumo {
	/** Billing status of a billed payment; Fortumo's callers test for it. */
	static final int BILLED = 2;
	private static final Set<String> paidServices = new HashSet<String>();

	/** Test hook: from now on payments for this service id succeed and its non-consumable status is billed. */
	public static synchronized void setPaidForTest(String serviceId) { paidServices.add(serviceId); }

	static synchronized boolean isPaid(String serviceId) { return paidServices.contains(serviceId); }

	/** The stand-in sends no payment broadcasts: results come back through the payment activity. */
	public static void enablePaymentBroadcast(Context context, String permission) { }

	public static int getNonConsumablePaymentStatus(Context context, String serviceId, String secret, String productName) {
		return isPaid(serviceId) ? BILLED : 0;
	}
}
