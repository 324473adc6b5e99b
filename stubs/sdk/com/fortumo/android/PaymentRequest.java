// Stand-in for Fortumo's PaymentRequest.
package com.fortumo.android;

public class PaymentRequest {
	final String serviceId;

	PaymentRequest(String serviceId) { this.serviceId = serviceId; }
}
