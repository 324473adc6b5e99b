// Stand-in for Fortumo's PaymentRequestBuilder.
package com.fortumo.android;

public class PaymentRequestBuilder {
	private String serviceId;

	/**
	 * The secret is dropped here, unlike the real builder, which keeps it with the service id.
	 */
	public PaymentRequestBuilder setService(String service, String secret) { serviceId = service; return this; }
	public PaymentRequestBuilder setConsumable(boolean consumable) { return this; }
	public PaymentRequestBuilder setProductName(String productName) { return this; }
	public PaymentRequest build() { return new PaymentRequest(serviceId); }
}
