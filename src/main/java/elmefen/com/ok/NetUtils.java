/*
 * Network helpers: one checks whether the device has a connected active network, and the other
 * routes HTTP and HTTPS connections through one proxy by setting JVM system properties.
 */
package elmefen.com.ok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null info, which counts as offline rather than failing.
        return info != null && info.isConnected();
    }

    /**
     * Sends the app's HTTP and HTTPS traffic through the proxy at host:port.
     */
    public static void configureHost(Context context, String host, int port) {
        // These properties hold for the whole process, not only for the given context.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
    }
}
