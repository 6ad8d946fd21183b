/*
 * Stand-in for the push service's client library and the push service itself, which are not
 * available here. It keeps the registration in the app's own preferences and delivers the
 * service's answers to the app's GCMIntentService, as the push service would.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    public static final String PREFS_NAME = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {}

    /**
     * The stored registration id, or "" when the app is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * The push service's part: a new registration id is made, stored and delivered to the app.
     */
    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();

        Intent intent = newRegistrationIntent(context);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        context.startService(intent);
    }

    /**
     * Clears the stored id and tells the app which id was dropped.
     */
    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        getPrefs(context).edit().remove(PROPERTY_REG_ID).commit();

        Intent intent = newRegistrationIntent(context);
        intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, regId);
        context.startService(intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPrefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static Intent newRegistrationIntent(Context context) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.setComponent(new ComponentName(context, context.getPackageName() + ".GCMIntentService"));
        return intent;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
