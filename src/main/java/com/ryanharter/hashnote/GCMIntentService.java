package com.ryanharter.hashnote;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ryanharter.hashnote.backend.RegistrationBackend;
import com.ryanharter.hashnote.backend.RegistrationBackendAsync;
import com.ryanharter.hashnote.backend.RegistrationCallbackHandler;
import com.ryanharter.hashnote.util.SyncUtils;

import java.io.IOException;

/**
 * Receives the push service's registration results and messages. A message means notes changed
 * on the server, so it requests a sync.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * The project number of the push sender.
     */
    public static final String SENDER_ID = "YOUR_PROJECT_NUMBER";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    /**
     * Without a registration id this asks the push service for one, and onRegistered sends it to
     * the server. With an id the server does not know yet, it is sent from here. Must run on a
     * thread with a Looper, since the callbacks come back on it.
     */
    public static void registerIfNeeded(final Context context) {
        final String regId = GCMRegistrar.getRegistrationId(context);
        if (regId.equals("")) {
            GCMRegistrar.register(context, SENDER_ID);
        } else if (!GCMRegistrar.isRegisteredOnServer(context)) {
            new RegistrationBackendAsync(context).register(regId, new RegistrationCallbackHandler() {
                @Override
                public void onComplete() {
                    GCMRegistrar.setRegisteredOnServer(context, true);
                }

                @Override
                public void onError(IOException ie) {
                    Log.e("Failed to send the registration id to the server.", ie);
                }
            });
        }
    }

    /**
     * Runs on the service's worker thread, so the blocking backend is used.
     */
    @Override
    protected void onRegistered(Context context, String regId) {
        try {
            new RegistrationBackend().register(regId);
            GCMRegistrar.setRegisteredOnServer(context, true);
        } catch (IOException e) {
            Log.e("Failed to send the registration id to the server.", e);
        }
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        try {
            new RegistrationBackend().unregister(regId);
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (IOException e) {
            Log.e("Failed to remove the registration id from the server.", e);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        SyncUtils.requestSync(context, SyncUtils.IMMEDIATE);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.w("GCM error: " + errorId);
    }
}
