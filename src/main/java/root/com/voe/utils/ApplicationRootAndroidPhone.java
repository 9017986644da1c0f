/*
 * onCreate stores the application context in a static field that getContext returns to any caller;
 * before onCreate has run, it returns null.
 */
package root.com.voe.utils;

import android.app.Application;
import android.content.Context;

/**
 * The application. Its context is what SharedPreferencesManager and MainManager read.
 */
public class ApplicationRootAndroidPhone extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
