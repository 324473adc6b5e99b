/*
 * Parcelable description of one Fortumo payment, built from a product's entry under "purchases" in
 * FortumoPurchase's product dictionary. It travels in the Intent to FortumoPurchasingActivity,
 * which turns it into the library's PaymentRequest. FortumoPurchase also uses it to match results
 * by service ID and to query the status of managed, non-consumable products.
 */
package com.welronix.system.purchasing.fortumo;

import android.os.Parcel;
import android.os.Parcelable;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentRequest;
import com.fortumo.android.PaymentRequestBuilder;

class FortumoPurchaseRequest implements Parcelable {
	public static final Parcelable.Creator<FortumoPurchaseRequest> CREATOR = new Parcelable.Creator<FortumoPurchaseRequest>()
	{
		public FortumoPurchaseRequest[] newArray(int size){return new FortumoPurchaseRequest[size];}
		public FortumoPurchaseRequest createFromParcel(Parcel source) {return new FortumoPurchaseRequest(source);}
	};
			
	private final String serviceID;
	private final String secret;
	private final String productName;
	private final boolean isManaged;

	/**
	 * Reads "managed", "key" and "serviceID", which defaults to productID. For a managed product,
	 * the name is the "identifier" cut to 16 characters plus the user ID after its first colon,
	 * cut to 32 in total. Example: "abcdefghijklmnopqrs" becomes "abcdefghijklmnop", and user
	 * "x:42" adds "42", giving "abcdefghijklmnop42". A user ID without a colon gives indexOf -1,
	 * so the whole ID is appended. Unmanaged products get a null name.
	 */
	public FortumoPurchaseRequest(String productID) {
		Dictionary productInfo = FortumoPurchase.getProductInfoDict().getDictionary("purchases", true).getDictionary(productID);
		
		isManaged = productInfo.getBoolean("managed");
		secret = productInfo.getString("key");
		String service = productInfo.getString("serviceID", productID);
		String product = null;
		if (isManaged) {
			String productIdentifier = productInfo.getString("identifier", null);
			productIdentifier = productIdentifier.length() > 16 ? productIdentifier.substring(0, 16) : productIdentifier;
			String userID = ConcreteApplication.getConcreteApplication().getUserID();
			product = productIdentifier+userID.substring(userID.indexOf(':')+1);
			product = product.length() > 32 ? product.substring(0, 32) : product;
		}
		
		serviceID = service;
		productName = product;
	}
	

	public String getServiceID() {
		return serviceID;
	}
	
	public String getProductName() {
		return productName;
	}
	public boolean isManaged() {
		return isManaged;
	}
	
	/**
	 * Unmanaged products return 0 without a query; managed ones ask Fortumo using the app context,
	 * service credentials and per-user product name.
	 */
	public int getNonConsumablePaymentStatus() {
		if (isManaged) {
			return Fortumo.getNonConsumablePaymentStatus(ConcreteApplication.getConcreteApplication(), serviceID, secret, productName);
		}
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; isManaged travels as one byte,
	 * 1 or 0.
	 */
	private FortumoPurchaseRequest(Parcel in) {
		serviceID = in.readString();
		secret = in.readString();
		productName = in.readString();
		isManaged = in.readByte() != 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(serviceID);
		dest.writeString(secret);
		dest.writeString(productName);
		dest.writeByte((byte)(isManaged ? 1 : 0));
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * XORs the service, key and optional product-name hashes. Leaving out isManaged still agrees
	 * with equals, because equal objects hash equally.
	 */
	@Override
	public int hashCode() {
		int result = serviceID.hashCode();
		result ^= secret.hashCode();
		result ^= productName == null ? 0 : productName.hashCode();
		return result;
	}
	@Override
	public boolean equals(Object other) {
		if (other instanceof FortumoPurchaseRequest) {
			FortumoPurchaseRequest otherPurchaseRequest = (FortumoPurchaseRequest) other;
			if ((productName == null) != (otherPurchaseRequest.productName == null)) {
				return false;
			}
			if (productName != null && !productName.equals(otherPurchaseRequest.productName)) {
				return false;
			}
			if (isManaged != otherPurchaseRequest.isManaged) {
				return false;
			}
			if (!serviceID.equals(otherPurchaseRequest.serviceID)) {
				return false;
			}
			if (!secret.equals(otherPurchaseRequest.secret)) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * A managed product becomes a non-consumable payment tied to the per-user product name; any
	 * other product becomes consumable with no name.
	 */
	public PaymentRequest getPaymentRequest() {
		PaymentRequestBuilder builder = new PaymentRequestBuilder();
		
		builder.setService(serviceID, secret);
		
		if (isManaged) {
			builder.setConsumable(false).setProductName(productName);
		} else {
			builder.setConsumable(true);
		}

		
		return builder.build();
	}
}
