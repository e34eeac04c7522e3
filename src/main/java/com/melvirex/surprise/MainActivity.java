/*
 * onCreate reads the app ids from the manifest's application meta-data, starts BTManager and the
 * Helium SDK with them and only logs each init result. The lifecycle methods then forward
 * onResume, onPause and onDestroy to BTManager.
 */
package com.melvirex.surprise;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.chartboost.heliumsdk.HeliumSdk;
import com.talrinix.sdk.BTInitCallback;
import com.talrinix.sdk.core.BTManager;

/**
 * The app's start: initializes both SDKs with the ids in the manifest and forwards the lifecycle to BTManager.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle meta;
        try {
            meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no app ids", e);
            // Without the package info neither SDK is started, and the activity stays open.
            return;
        }
        // BTManager.init is called first. Both callbacks only log, so nothing in this activity
        // waits on either init finishing.
        BTManager.init(this, meta.getString("com.melvirex.surprise.BT_APP_ID"), new BTInitCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "talrinix init success");
            }

            @Override
            public void onError(String error) {
                Log.i(TAG, "talrinix init failed: " + error);
            }
        });
        HeliumSdk.start(this, meta.getString("com.melvirex.surprise.HELIUM_APP_ID"),
                meta.getString("com.melvirex.surprise.HELIUM_APP_SIGNATURE"), new HeliumSdk.HeliumSdkListener() {
                    @Override
                    public void didInitialize(Error error) {
                        Log.i(TAG, error == null ? "helium setup complete" : "helium setup failed: " + error.getMessage());
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BTManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BTManager.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // BTManager hears of the destroy before the superclass call, the reverse of onResume and
        // onPause, which call super first.
        BTManager.onDestroy(this);
        super.onDestroy();
    }
}
