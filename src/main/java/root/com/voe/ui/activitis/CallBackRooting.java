/*
 * Signals rooting finished; RootDeviceActivity then closes dialog, shows completion.
 */
package root.com.voe.ui.activitis;

public interface CallBackRooting {
    void finished();
}
