/*
 * Immutable record of one payment outcome: service ID, order ID taken from the payment code, and
 * billing status. It is built from a PaymentResponse in the activity, from broadcast extras in
 * PaymentStatusReceiver, or from saved state. It crosses activity boundaries as a Parcelable and
 * is stored on disk through the property-list saver.
 */
package com.welronix.system.purchasing.fortumo;

import android.os.Parcel;
import android.os.Parcelable;

import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.fortumo.android.PaymentResponse;

class FortumoPurchaseResult implements Parcelable, PLSavable {
	public static final Parcelable.Creator<FortumoPurchaseResult> CREATOR = new Parcelable.Creator<FortumoPurchaseResult>()
			{
				public FortumoPurchaseResult[] newArray(int size){return new FortumoPurchaseResult[size];}
				public FortumoPurchaseResult createFromParcel(Parcel source){return new FortumoPurchaseResult(source);}
			};
			
 	private final String serviceID;
	private final String orderID;
	private final int result;

	/**
	 * Reads the same keys that saveState writes. The fields are final, so they must be set here,
	 * and initWithStateLoader has nothing left to fill in.
	 */
	public FortumoPurchaseResult(PLStateLoader in) {
		serviceID = in.getString("serviceID");
		orderID = in.getString("orderID");
		result = in.getInt("result");
	}

	@Override
	public void initWithStateLoader(PLStateLoader in) {
		
	}

	@Override
	public void saveState(PLStateSaver out) {
		out.putString("serviceID", serviceID);
		out.putString("orderID", orderID);
		out.putInt("result", result);
	}

	public FortumoPurchaseResult(PaymentResponse response) {
		serviceID = response.getServiceId();
		orderID = response.getPaymentCode();
		result = response.getBillingStatus();
	}
	
	public FortumoPurchaseResult(String service, String order, int status) {
		serviceID = service;
		orderID = order;
		result = status;
	}
	
	/**
	 * Must read in the order writeToParcel writes: serviceID, orderID, result.
	 */
	private FortumoPurchaseResult(Parcel in) {
		serviceID = in.readString();
		orderID = in.readString();
		result = in.readInt();
	}
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(serviceID);
		dest.writeString(orderID);
		dest.writeInt(result);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	String getServiceID() {
		return serviceID;
	}
	
	String getOrderID() {
		return orderID;
	}
	
	int getResult() {
		return result;
	}
}
