package root.com.voe.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

public class Utils {

  public static boolean isStateInternet(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo net = manager.getActiveNetworkInfo();
    // No active network gives null, reported as false; a network still connecting counts as
    // online.
    return net == null ? false : net.isConnectedOrConnecting();
  }


  public static String getUUID(final Context context) {
    // Derived from the current time and the package name, so it differs on every call
    final String timestamp = System.currentTimeMillis() + "";
    // Each int hash widens to a long, so a negative hash fills the upper half of its 64 bits with
    // ones.
    final UUID deviceUuid = new UUID(timestamp.hashCode(), context.getPackageName().hashCode());
    return deviceUuid.toString();
  }
}
