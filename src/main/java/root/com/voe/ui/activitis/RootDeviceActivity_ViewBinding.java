/*
 * Wires RootDeviceActivity's four text fields, seven click handlers and the coin format string
 * from the layout and resources when ButterKnife.bind in the activity's init constructs it, and
 * clears them in unbind. Each button view is kept in a field so unbind can remove its listener
 * later. The target field marks the binding as live: unbind nulls it, and a second call throws
 * IllegalStateException. Construction has to run before the activity touches its views or
 * mFormatCoins.
 */
package root.com.voe.ui.activitis;

import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import root.com.voe.R;

public class RootDeviceActivity_ViewBinding<T extends RootDeviceActivity> implements Unbinder {
    protected T target;

    private View tapJoyBtn;
    private View supersonicBtn;
    private View vungleBtn;
    private View fitBeeBtn;
    private View rateUsBtn;
    private View fyberBtn;
    private View rootDeviceRootBtn;

    @UiThread
    public RootDeviceActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the view is missing or of another type; the description
        // string names the field in that error.
        target.mCoins = Utils.findRequiredViewAsType(source, R.id.coins_txt, "field 'mCoins'", TextView.class);
        target.mBrand = Utils.findRequiredViewAsType(source, R.id.brand_txt, "field 'mBrand'", TextView.class);
        target.mModel = Utils.findRequiredViewAsType(source, R.id.model_txt, "field 'mModel'", TextView.class);
        target.mVersion = Utils.findRequiredViewAsType(source, R.id.android_version_txt, "field 'mVersion'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tap_joy_btn, "method 'runTapJoy'");
        tapJoyBtn = view;
        // The debouncing listener turns rapid repeated taps into one handler call, which matters
        // for runRoot since each call can spend coins.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.runTapJoy();
            }
        });
        view = Utils.findRequiredView(source, R.id.supersonic_btn, "method 'runSupersonic'");
        supersonicBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.runSupersonic();
            }
        });
        view = Utils.findRequiredView(source, R.id.vungle_btn, "method 'runVungle'");
        vungleBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.runVungle();
            }
        });
        view = Utils.findRequiredView(source, R.id.fit_bee_btn, "method 'runFitBee'");
        fitBeeBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.runFitBee();
            }
        });
        view = Utils.findRequiredView(source, R.id.rate_us_btn, "method 'runRate'");
        rateUsBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.runRate();
            }
        });
        view = Utils.findRequiredView(source, R.id.fyber_btn, "method 'runFyber'");
        fyberBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.runFyber();
            }
        });
        view = Utils.findRequiredView(source, R.id.root_device_root_btn, "method 'runRoot'");
        rootDeviceRootBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.runRoot();
            }
        });
        // The format string is read once, at bind time, from the source view's resources.
        Resources res = source.getResources();
        target.mFormatCoins = res.getString(R.string.coins);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Nulling the fields drops the activity's view references; mFormatCoins is left as it is.
        target.mCoins = null;
        target.mBrand = null;
        target.mModel = null;
        target.mVersion = null;

        // Each listener is removed before its reference is dropped, so the view can no longer call
        // into the target.
        tapJoyBtn.setOnClickListener(null);
        tapJoyBtn = null;
        supersonicBtn.setOnClickListener(null);
        supersonicBtn = null;
        vungleBtn.setOnClickListener(null);
        vungleBtn = null;
        fitBeeBtn.setOnClickListener(null);
        fitBeeBtn = null;
        rateUsBtn.setOnClickListener(null);
        rateUsBtn = null;
        fyberBtn.setOnClickListener(null);
        fyberBtn = null;
        rootDeviceRootBtn.setOnClickListener(null);
        rootDeviceRootBtn = null;

        this.target = null;
    }
}
