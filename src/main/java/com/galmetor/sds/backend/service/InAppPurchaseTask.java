/*
 * Runs a purchase flow off the main thread. It asks the in-app billing service for the details of
 * one fixed product ID. For each product returned, it requests a buy intent and launches it
 * through the activity for a result. The purchased flag is set as soon as the details query
 * answers with response 0. onPostExecute shows the network_account_check message only if that
 * never happened, for example when the query threw before answering.
 */
package com.galmetor.sds.backend.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.SDSApplication;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseTask extends AsyncTask<Void, Void, Void> {

	IInAppBillingService billingService;
	Activity activity;
	/**
	 * Written in doInBackground and read in onPostExecute, which runs after it; it stays false
	 * unless a details query returns OK.
	 */
	boolean purchased;

	public InAppPurchaseTask(IInAppBillingService service, Activity act) {
		billingService = service;
		activity = act;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Void doInBackground(Void... params) {
		Bundle skusBundle;
		try {
			ArrayList<String> skus = new ArrayList<String>();
			skus.add("docufy_lite_offer1");

			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			// The first argument, 3, is the billing API version, and "inapp" asks for in-app
			// products rather than subscriptions.
			skusBundle = billingService.getSkuDetails(3, SDSApplication.packageName, "inapp",
					query);

			// 0 is the billing service's OK response
			int response = skusBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				purchased = true;
				ArrayList<String> responseList = skusBundle
						.getStringArrayList("DETAILS_LIST");
				// An OK response with an empty details list triggers one retry of the same query;
				// if the retry is not OK, the empty list is kept and the loop below does nothing.
				if(responseList.size() == 0) {
					skusBundle = billingService.getSkuDetails(3, SDSApplication.packageName, "inapp",
							query);
					response = skusBundle.getInt("RESPONSE_CODE");
					if(response == 0) {
						responseList = skusBundle
								.getStringArrayList("DETAILS_LIST");
					}
				}
				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					// The payload is a random long as a decimal string, so it may start with a
					// minus sign.
					String developerPayload = "" + new Random().nextLong();

					Bundle buyIntentBundle = billingService.getBuyIntent(3,
							SDSApplication.packageName, sku, "inapp",
							developerPayload);
					PendingIntent pendingIntent = buyIntentBundle
							.getParcelable("BUY_INTENT");
					// The purchase result returns to the activity's onActivityResult with request
					// code 1001; the three zeros leave the intent flags unchanged.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		} catch(NullPointerException e) {
			Log.d("Utils", "NullException");
		}
		return null;

	}

	@Override
	protected void onPostExecute(Void params) {
		Toast message = null;
		// The message needs a non-null activity as its context; after a successful details query,
		// nothing is shown.
		if(!purchased && activity != null) {
			message = Toast.makeText(activity, R.string.network_account_check, Toast.LENGTH_SHORT);
			message.setGravity(Gravity.CENTER, 0, 0);
			message.show();
		}
	}
}
