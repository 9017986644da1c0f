package root.com.voe.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its real code: Robolectric's own shadow of it keeps the tabs in a list and
 * shows no tab indicators. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * The same for TabHost.TabSpec, whose indicator and content Robolectric's shadow keeps apart.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
