// Stand-in for the GCM client library: the device-side registration with the Google services package.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

public final class GCMRegistrar {
    static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static PendingIntent appIntent;

    private GCMRegistrar() {
    }

    /**
     * Only the package is checked here. The GCM library also rejects devices below API level 8.
     */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    public static void checkManifest(Context context) {
        String permissionName = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.permissions != null) {
                for (PermissionInfo permission : info.permissions) {
                    if (permissionName.equals(permission.name)) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Falls through to the error below.
        }
        throw new IllegalStateException("Application does not define permission " + permissionName);
    }

    /**
     * Returns the stored id as is. The GCM library instead returns an empty id when the stored app
     * version differs from the installed one.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        appIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", appIntent);
        intent.putExtra("sender", String.join(",", senderIds));
        context.startService(intent);
    }

    public static void onDestroy(Context context) {
        if (appIntent != null) {
            appIntent.cancel();
            appIntent = null;
        }
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
