/*
 * Stand-in for Google Play's in-app billing service (the AIDL interface that the store app
 * serves). Only the calls this app makes are here. No store runs on this machine: a binder that
 * is not one of these answers every request with BILLING_UNAVAILABLE, so nothing is ever bought.
 * A test may hand in its own Stub to answer otherwise.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/** The billing response for a store that cannot be reached. */
		public static final int BILLING_UNAVAILABLE = 3;

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder instanceof IInAppBillingService)
				return (IInAppBillingService) binder;
			return new Stub() {
				@Override
				public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
					return unavailable();
				}

				@Override
				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
						String developerPayload) {
					return unavailable();
				}
			};
		}

		private static Bundle unavailable() {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return bundle;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
