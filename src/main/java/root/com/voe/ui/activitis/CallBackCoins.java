/*
 * Callback RootDeviceActivity implements to redraw its coin balance text.
 */
package root.com.voe.ui.activitis;

public interface CallBackCoins {
    void update();
}
