/*
 * Stores the coin balance, the user id and an installer flag in one private preferences file. The
 * file is opened once, in a static block, from the application context.
 */
package root.com.voe.data.managers;

import android.content.Context;
import android.content.SharedPreferences;

import root.com.voe.utils.ApplicationRootAndroidPhone;

public class SharedPreferencesManager {

    private static SharedPreferences sPreferences;
    private static String FILE_NAME = "voe.root.com";
    private static String KEY_UUID = "uuid";
    private static String COINS = "coins";
    private static String KEY_INSTALLER = "installer";

    static {
        // Runs on first use of the class, so the application context must already be available at
        // that point.
        sPreferences = ApplicationRootAndroidPhone.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putInstaller(){
        // The flag is either 111 or 0. Nothing else writes it, and reads default to 0.
        sPreferences.edit().putInt(KEY_INSTALLER, 111).apply();
    }

    public static void clearInstaller(){
        sPreferences.edit().putInt(KEY_INSTALLER, 0).apply();
    }

    public static int getInstaller(){
        return sPreferences.getInt(KEY_INSTALLER, 0);
    }

    public static int getUserCoins(){
        return sPreferences.getInt(COINS, 0);
    }

    public static void putUserCoins(int coins){
        // Read-add-write: a balance of 10 plus 3 stores 13. A negative amount lowers the balance.
        // Calls are not atomic across threads.
        int coinsAll = getUserCoins() + coins;
        sPreferences.edit().putInt(COINS, coinsAll).apply();
    }

    public static String loadUUID(){
        // Returns an empty string when no id has been saved. OffersManager checks for that before
        // creating one.
        return sPreferences.getString(KEY_UUID,"");
    }

    public static void saveUUID(Context ctx, String uuid) {
        SharedPreferences.Editor editor = sPreferences.edit();
        editor.putString(KEY_UUID, uuid);
        // apply updates the in-memory map at once and writes to disk later, so an immediate
        // loadUUID already sees the new id.
        editor.apply();
    }

}
