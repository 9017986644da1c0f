/*
 * Screen showing the device brand, model and Android version plus a coin balance stored through
 * SharedPreferencesManager, with buttons that open offer walls from several ad networks, a rate
 * action and a root action that costs coins. onCreate binds views and fetches the Supersonic and
 * Vungle agents from OffersManager, and the later handlers rely on that having run. The lifecycle
 * methods forward pause, resume, start and stop to the ad SDKs, and onResume also re-registers the
 * Tapjoy currency listener and redraws the balance. Fyber results go back to OffersManager in
 * onActivityResult, and update() lets other code request a redraw of the balance.
 */
package root.com.voe.ui.activitis;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.my.offers.sdk.MyOffersManager;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.vungle.publisher.VunglePub;

import root.com.voe.R;
import root.com.voe.data.managers.ConstantManager;
import root.com.voe.data.managers.OffersManager;
import root.com.voe.data.managers.SharedPreferencesManager;
import root.com.voe.ui.dialogs.CompleteDialog;
import root.com.voe.ui.dialogs.FailDialog;
import root.com.voe.ui.dialogs.NotificationDialog;
import root.com.voe.ui.dialogs.RootingDialog;
import root.com.voe.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RootDeviceActivity extends AppCompatActivity implements CallBackCoins {
    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.coins_txt)
    TextView mCoins;
    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.brand_txt)
    TextView mBrand;
    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.model_txt)
    TextView mModel;
    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.android_version_txt)
    TextView mVersion;

    /**
     * Format string filled with the coin count by every balance redraw; the binding loads it from
     * R.string.coins.
     */
    @SuppressWarnings("WeakerAccess")
    @BindString(R.string.coins)
    String mFormatCoins;

    private Supersonic mSupersonic;

    private VunglePub mVunglePub;

    /**
     * Request code for the Fyber offer wall, matched in onActivityResult to check rewards.
     */
    public static final int OFFERWALL_FYBER_REQUEST_CODE = 8;
    /**
     * When onActivityResult sees this request code it shows CompleteDialog.
     */
    public static final int ROOTING_COMPLETE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_device);
        // init must come before setting, because setting writes into the views that ButterKnife
        // binds in init.
        init();
        setting();
    }

    private void init() {
        ButterKnife.bind(this);

        mSupersonic = OffersManager.getSuperSonicAgent(this);

        mVunglePub = OffersManager.getVunglePub(this);
    }

    private void setting() {
        mBrand.setText(Build.MANUFACTURER);
        // Removes every occurrence of the manufacturer name followed by a space, e.g. manufacturer
        // "Brand" and model "Brand M1" show as "M1".
        mModel.setText(Build.MODEL.replace(Build.MANUFACTURER + " ", ""));
        mVersion.setText(Build.VERSION.RELEASE);
        // setStatusBarColor exists only from API 21; the translucent flag is cleared and the
        // bar-background flag added because the colour takes effect only then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar));
        }

        // A missing LAUNCHER_TYPE extra defaults to 0, so the notification dialog appears only
        // when the launcher passed 1.
        if (getIntent().getIntExtra(ConstantManager.LAUNCHER_TYPE, 0) == 1) {
            new NotificationDialog().show(getSupportFragmentManager(), "notification");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSupersonic != null) {
            mSupersonic.onPause(this);
        }
        if (mVunglePub != null) {
            mVunglePub.onPause();
        }
        MyOffersManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyOffersManager.onResume(this);
        if (mSupersonic != null) {
            mSupersonic.onResume(this);
        }
        if (mVunglePub != null) {
            mVunglePub.onResume();
        }
        // The listener is set again on each resume. The earned amount goes to putUserCoins, the
        // same call runRoot uses with -500 to deduct, and the label is then redrawn from the
        // stored total.
        Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
            @Override
            public void onEarnedCurrency(String currencyName, int amount) {
                SharedPreferencesManager.putUserCoins(amount);
                mCoins.setText(String.format(mFormatCoins, SharedPreferencesManager.getUserCoins()));
            }
        });
        // Redrawn on every resume so a balance changed while the screen was away shows up.
        mCoins.setText(String.format(mFormatCoins, SharedPreferencesManager.getUserCoins()));
    }

    @OnClick(R.id.tap_joy_btn)
    @SuppressWarnings("WeakerAccess")
    protected void runTapJoy() {
        // Every offer handler checks connectivity first and shows the internet_state toast when
        // offline.
        if (Utils.isStateInternet(this)) {
            TJPlacement placement = OffersManager.getTjPlacement(this);
            // Content shows only when a placement exists and has loaded; otherwise the tap does
            // nothing.
            if (placement != null && placement.isContentReady()) {
                placement.showContent();
            }
        } else {
            Toast.makeText(this, R.string.internet_state, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.supersonic_btn)
    @SuppressWarnings("WeakerAccess")
    protected void runSupersonic() {
        if (Utils.isStateInternet(this)) {
            if (mSupersonic.isOfferwallAvailable()) {
                mSupersonic.showOfferwall();
            }
        } else {
            Toast.makeText(this, R.string.internet_state, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.vungle_btn)
    @SuppressWarnings("WeakerAccess")
    protected void runVungle() {
        if (Utils.isStateInternet(this)) {
            if (mVunglePub.isAdPlayable()) {
                mVunglePub.playAd();
            }
        } else {
            Toast.makeText(this, R.string.internet_state, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.fit_bee_btn)
    @SuppressWarnings("WeakerAccess")
    protected void runFitBee() {
        if (Utils.isStateInternet(this)) {
            MyOffersManager.showOfferWall();
        } else {
            Toast.makeText(this, R.string.internet_state, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.rate_us_btn)
    @SuppressWarnings("WeakerAccess")
    protected void runRate() {
        if (Utils.isStateInternet(this)) {
            // The market: URI targets a store app; if none handles it, the catch opens the web
            // store page for the same package instead.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Open the store in its own task without keeping it in the history.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } else {
            Toast.makeText(this, R.string.internet_state, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.fyber_btn)
    @SuppressWarnings("WeakerAccess")
    protected void runFyber() {
        if (Utils.isStateInternet(this)) {
            Intent offerWallIntent = OffersManager.getFyberIntent(this);
            // A null intent from OffersManager also produces the internet_state toast.
            if (offerWallIntent != null) {
                startActivityForResult(offerWallIntent, OFFERWALL_FYBER_REQUEST_CODE);
            } else {
                Toast.makeText(this, R.string.internet_state, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.internet_state, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.root_device_root_btn)
    @SuppressWarnings("WeakerAccess")
    protected void runRoot() {
        // Greater than 499 means at least 500, the price: 500 passes and leaves 0, while 499 shows
        // FailDialog. The coins are deducted before the rooting dialog opens.
        if (SharedPreferencesManager.getUserCoins() > 499) {
            SharedPreferencesManager.putUserCoins(-500);
            final RootingDialog rootingDialog = new RootingDialog();
            // When rooting ends, the callback closes the rooting dialog first and then shows the
            // completion dialog.
            rootingDialog.setCallBackRooting(new CallBackRooting() {
                @Override
                public void finished() {
                    rootingDialog.dismiss();
                    new CompleteDialog().show(getSupportFragmentManager(), "complete");
                }
            });
            rootingDialog.show(getSupportFragmentManager(), "rooting");
        } else {
            new FailDialog().show(getSupportFragmentManager(), "fail");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == OFFERWALL_FYBER_REQUEST_CODE) {
            OffersManager.checkFyberRewards(this);
        } else if (requestCode == ROOTING_COMPLETE) {
            new CompleteDialog().show(getSupportFragmentManager(), "complete");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tapjoy is told of the start and stop of each visible session, paired in onStart and
        // onStop.
        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void update() {
        mCoins.setText(String.format(mFormatCoins, SharedPreferencesManager.getUserCoins()));
    }
}
