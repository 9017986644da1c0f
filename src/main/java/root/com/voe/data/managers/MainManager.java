/*
 * Lazily creates one shared holder for the application context, taken from
 * ApplicationRootAndroidPhone when the holder is first built.
 */
package root.com.voe.data.managers;

import android.content.Context;

import root.com.voe.utils.ApplicationRootAndroidPhone;

public class MainManager {

    private static MainManager sMainManager;
    private Context mContext;
    private OffersManager mOffersManager;

    /**
     * The check-then-create is unsynchronized, so the first call should come from one thread,
     * normally the main thread.
     */
    public static MainManager getInstance(){
        if(sMainManager == null){
            sMainManager = new MainManager();
        }
        return sMainManager;
    }

    private MainManager() {
        mContext = ApplicationRootAndroidPhone.getContext();
    }

    public Context getContext(){
        return mContext;
    }
}
