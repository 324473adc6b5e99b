// Stand-in for Fortumo's PaymentResponse.
package com.fortumo.android;

public class PaymentResponse {
	private final String serviceId, paymentCode;
	private final int billingStatus;

	PaymentResponse(String serviceId, String paymentCode, int billingStatus) {
		this.serviceId = serviceId; this.paymentCode = paymentCode; this.billingStatus = billingStatus;
	}
	public String getServiceId() { return serviceId; }
	public String getPaymentCode() { return paymentCode; }
	public int getBillingStatus() { return billingStatus; }
}
