/*
 * Binds to the store's in-app billing service when created and unbinds when destroyed, keeping the
 * binder interface in billingService for the buy button. The button starts an InAppPurchaseTask
 * with that interface and the host activity.
 */
package com.galmetor.sds.frontend.MainActivity.premium;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.backend.service.InAppPurchaseTask;

/**
 * What premium brings, and the button that buys it through the store's billing service. The
 * purchase result (1001) reaches MainActivity.
 */
public class PremiumFragment extends Fragment {

    private IInAppBillingService billingService;
    private boolean bound;

    /**
     * Sets and clears billingService as the service connects and disconnects; until it connects,
     * the field is null.
     */
    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes this an explicit intent to the store app, which bindService
        // requires on newer platform versions.
        serviceIntent.setPackage("com.android.vending");
        // bound records whether binding was accepted, so onDestroy only unbinds a connection that
        // exists.
        bound = getActivity().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_premium, container, false);
        rootView.findViewById(R.id.buyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever billingService holds at the moment of the tap, which is null if
                // the service has not connected yet.
                new InAppPurchaseTask(billingService, getActivity()).execute();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bound)
            getActivity().unbindService(billingConnection);
    }
}
