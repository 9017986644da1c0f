/*
 * Connects MainActivity's root device button to its runRootDevice method when constructed, and
 * undoes that in unbind. The target field doubles as the bound flag: unbind nulls it, so a second
 * unbind throws IllegalStateException.
 */
package root.com.voe.ui.activitis;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import root.com.voe.R;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
    protected T target;

    private View rootDeviceMainBtn;

    @UiThread
    public MainActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.root_device_main_btn, "method 'runRootDevice'");
        rootDeviceMainBtn = view;
        // DebouncingOnClickListener collapses rapid repeated taps into a single runRootDevice
        // call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.runRootDevice();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        rootDeviceMainBtn.setOnClickListener(null);
        rootDeviceMainBtn = null;

        this.target = null;
    }
}
