package hci.five.eyeguardian.model.service;

import android.app.AppOpsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;

/**
 * Reads system properties, the overlay permission and the network state.
 */
public class SystemHelper {

    /**
     * Returns "" when the property is unset.
     */
    public static String getSystemProperty(String key) {
        return SystemProperties.get(key, "");
    }

    /**
     * Whether the app-op for drawing over other apps allows this package.
     */
    public static boolean isMiuiFloatWindowOpAllowed(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Reports a mode instead of throwing a SecurityException when the uid and package don't
        // match.
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                context.getApplicationInfo().uid, context.getPackageName());
        // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which counts as not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
