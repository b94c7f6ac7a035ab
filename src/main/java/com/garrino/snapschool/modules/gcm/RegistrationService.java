package com.garrino.snapschool.modules.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ws.params.GcmWSParams;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the device's push token, keeps it and registers it on the ws for the signed-in user.
 */
public class RegistrationService extends IntentService {

    private static final String TAG = "RegistrationService";
    private static final String INSTANCE_ID_SCOPE = "GCM";

    public RegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), INSTANCE_ID_SCOPE);
            PreferenceHelper.setGcmToken(token);
            DataProvider.NotificationWS.registerPush(new GcmWSParams(token)).toBlocking().first();
        } catch (Exception e) {
            // No token or no network: the next sign-in registers again.
            Log.d(TAG, "Push registration failed", e);
        }
    }
}
