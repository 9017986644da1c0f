/*
 * Holds the app-wide string keys: the SDK identifiers passed to the offer services, and the intent
 * extra name used to tag a launch.
 */
package root.com.voe.data.managers;

public interface ConstantManager {

    String VUNGLE_APP_ID = "YOUR_VUNGLE_APP_ID";
    String SUPERSONIC_KEY = "YOUR_SUPERSONIC_KEY";
    String TAP_JOY_SDK = "YOUR_TAPJOY_SDK_KEY";
    String FYBER_SECURITY_TOKEN = "YOUR_FYBER_SECURITY_TOKEN";
    String FYBER_APP_ID = "YOUR_FYBER_APP_ID";
    String FITBEE = "YOUR_FITBEE_KEY";
    /**
     * The intent extra name under which AlarmManager stores 1 on the activity intent.
     */
    String LAUNCHER_TYPE = "launcher";

}
