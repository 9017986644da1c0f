/*
 * Robolectric tests that drive the offer wall activity, its list rows and the offer dialog against
 * a local HTTP server run through TestSupport. setUp starts the server, serves an icon image and
 * initialises MyOffersManager. Each test then calls serveOffers to publish an offers.json payload
 * and to make one package look installed. openWall builds the activity and waits for the load, and
 * the view helpers walk the decor view tree to find shown texts, lists and clickable images.
 * tearDown stops the server after every test.
 */
package com.my.offers.sdk;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.my.offers.sdk.Models.OffersResult.OfferItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static root.com.voe.TestSupport.answerAll;
import static root.com.voe.TestSupport.freshStart;
import static root.com.voe.TestSupport.requests;
import static root.com.voe.TestSupport.serve;
import static root.com.voe.TestSupport.serverPort;
import static root.com.voe.TestSupport.settle;
import static root.com.voe.TestSupport.startServer;
import static root.com.voe.TestSupport.stopServer;

/**
 * The offer wall, its rows and the offer dialog, loaded from the offers stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    private Application app;
    /**
     * Root URL of the local server, used to build offer icons and click targets that resolve to
     * it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        freshStart();
        app = RuntimeEnvironment.getApplication();
        startServer();
        // Needs the port chosen by startServer, so it must come after that call.
        base = "http://127.0.0.1:" + serverPort();
        // Offers whose icon is base + "/icon.png" load these image bytes.
        serve("icon.png", Files.readAllBytes(Paths.get("stubs/offers/example/puzzle.png")));
        // The key given here is expected in the offers request as app_key=key.
        MyOffersManager.init(app, "key", "user");
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /**
     * Builds one offer as JSON text by plain concatenation, with no escaping, so titles must not
     * hold quotes or backslashes. Every offer costs 120, and the other texts derive from the
     * title: "About Alpha", "Dev Alpha", "Task Alpha" and "Alpha words". The task description is
     * HTML bold markup that the dialog is expected to show as "Do it".
     */
    private String offer(String title, int type, String pkg, String icon, String url) {
        return "{\"title\":\"" + title + "\",\"description\":\"About " + title + "\",\"price\":120,\"type\":" + type
                + ",\"package_name\":\"" + pkg + "\",\"icon\":\"" + icon + "\",\"url\":\"" + url
                + "\",\"developer_name\":\"Dev " + title + "\",\"task_title\":\"Task " + title
                + "\",\"task_description\":\"<b>Do it</b>\",\"key_word\":\"" + title + " words\"}";
    }

    private void serveOffers(int mode) throws Exception {
        // Six offers of types 1 to 5 plus an "Installed" one of type 1. Beta is the odd one: its
        // icon is protocol-relative and points at port 1, where nothing answers, and its url is
        // the server's /click path rather than a market link.
        serve("offers.json", "{\"mode\":" + mode + ",\"callback\":3,\"currency\":\"Gems\",\"bottom_text\":\"Footer text\","
                + "\"all_task_title\":\"All\",\"extra_task_title\":\"Extra\",\"data\":["
                + offer("Alpha", 1, "com.example.alpha", base + "/icon.png", "market://details?id=com.example.alpha") + ","
                + offer("Beta", 2, "com.example.beta", "//127.0.0.1:1/icon.png", base + "/click") + ","
                + offer("Delta", 3, "com.example.delta", base + "/icon.png", "market://details?id=com.example.delta") + ","
                + offer("Gamma", 4, "com.example.gamma", base + "/icon.png", "market://details?id=com.example.gamma") + ","
                + offer("Odd", 5, "com.example.odd", base + "/icon.png", "market://details?id=com.example.odd") + ","
                + offer("Installed", 1, "com.example.installed", base + "/icon.png", "market://details?id=x") + "]}");
        // An activity with a MAIN/LAUNCHER filter makes com.example.installed resolve as
        // installed, and the wall is expected to leave that offer out of both tabs.
        ComponentName installed = new ComponentName("com.example.installed", "com.example.installed.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installed);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installed, launcher);
    }

    /** Opens the wall, laid out once before the offers load, as a device draws before a network answer. */
    private BMOfferWall openWall() {
        // Lays the window out and idles 20 ms before resume, so the first layout pass happens
        // while the offer list is still empty.
        ActivityController<BMOfferWall> wall = Robolectric.buildActivity(BMOfferWall.class).create().start().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        wall.resume();
        // Relied on to let the offers request and the UI updates it triggers complete before the
        // wall is returned.
        settle();
        return wall.get();
    }

    /**
     * Depth-first, with the parent before its children, so results come out in tree order.
     * clickableImages and shownText depend on that order.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static List<View> all(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : all(root, TextView.class)) {
            // isShown is false when the view or any ancestor is hidden, so texts in the unselected
            // tab or a gone empty view are skipped.
            if (view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    private static View shownText(View root, String text) {
        for (View view : all(root, TextView.class)) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        // The failure message lists every shown text, which shows what the screen held instead.
        throw new AssertionError("no " + text + " in " + shownTexts(root));
    }

    /** The shown image views that take clicks: the close image first, the empty view's Refresh last. */
    private static List<View> clickableImages(View root) {
        List<View> found = new ArrayList<>();
        for (View view : all(root, ImageView.class)) {
            // Only images with click listeners count, which skips the offer icons in the rows.
            if (view.isShown() && view.hasOnClickListeners()) {
                found.add(view);
            }
        }
        return found;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads adapter items rather than child views, so rows not laid out are still included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((OfferItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /**
     * Clicks in the first list, which is the first tab. getChildAt(position) is only correct while
     * the list is unscrolled and that row is laid out. The position is also passed as the row id.
     */
    private View openDialog(BMOfferWall wall, int position) {
        ListView list = (ListView) all(wall.getWindow().getDecorView(), ListView.class).get(0);
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void wallShowsOffersInTwoTabs() throws Exception {
        serveOffers(1);
        BMOfferWall wall = openWall();
        View screen = wall.getWindow().getDecorView();

        List<String> texts = shownTexts(screen);
        for (String text : new String[]{"Earn Gems", "Complete any offer to earn Gems!", "Footer text", "All", "Extra"}) {
            assertTrue(texts.toString(), texts.contains(text));
        }
        TabHost tabs = (TabHost) all(screen, TabHost.class).get(0);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        List<View> lists = all(screen, ListView.class);
        // The first tab keeps types 1 to 3 in payload order and the second keeps type 4. Odd (type
        // 5) and the installed package appear in neither.
        assertEquals(List.of("Alpha", "Beta", "Delta"), titles((ListView) lists.get(0)));
        assertEquals(List.of("Gamma"), titles((ListView) lists.get(1)));
        assertEquals("https://127.0.0.1:1/icon.png", BMOfferWall.offersResult.data.get(1).icon);
        // The callback value 3 from the payload is copied into the manager.
        assertEquals(3, MyOffersManager.callback);
        assertTrue(requests("/get-offers").get(0).contains("app_key=key"));

        // In tree order the first clickable image is the close image, and clicking it finishes the
        // activity.
        clickableImages(screen).get(0).performClick();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void modeTwoRewritesTheFirstOffer() throws Exception {
        // Mode 2 is expected to overwrite the first offer and the currency with fixed values
        // regardless of the payload.
        serveOffers(2);
        openWall();
        OfferItem first = BMOfferWall.offersResult.data.get(0);
        assertEquals("Click to earn more coins", first.title);
        assertEquals("Download & Run This App", first.description);
        assertEquals(200, first.price);
        assertEquals("Coins", BMOfferWall.offersResult.currency);
    }

    @Test
    public void failedLoadShowsEmptyViewWhoseRefreshReloads() throws Exception {
        // Nothing is served as offers.json yet, so the load fails.
        BMOfferWall wall = openWall();
        View screen = wall.getWindow().getDecorView();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertTrue(shownTexts(screen).contains("Sorry, but we don't have any\noffers for you right now."));

        // Served before Refresh is tapped, so the reload finds offers.
        serveOffers(1);
        List<View> images = clickableImages(screen);
        // The empty view's Refresh is the last clickable image in tree order.
        images.get(images.size() - 1).performClick();
        settle();
        assertFalse(shownTexts(screen).contains("Sorry, but we don't have any\noffers for you right now."));
        assertTrue(shownTexts(screen).contains("Alpha"));
    }

    @Test
    public void rowsShowOfferAndIcon() throws Exception {
        serveOffers(1);
        ListView list = (ListView) all(openWall().getWindow().getDecorView(), ListView.class).get(0);
        List<String> row = shownTexts(list.getChildAt(0));
        // Row order is price, currency, title, description; "120" comes from the fixed price in
        // offer().
        assertEquals(List.of("120", "Gems", "Alpha", "About Alpha"), row);

        OfferItem alpha = (OfferItem) list.getAdapter().getItem(0);
        OfferItem beta = (OfferItem) list.getAdapter().getItem(1);
        assertNotNull(alpha.loadedIcon);
        // Beta's icon host on port 1 never answers, so no bitmap is stored.
        assertNull(beta.loadedIcon);
        ImageView icon = (ImageView) all(list.getChildAt(1), ImageView.class).get(0);
        // Beta's row falls back to a placeholder that is 50 pixels wide.
        assertEquals(50, icon.getDrawable().getIntrinsicWidth());

        // Clearing Alpha's icon makes getView start a new load. The same row view is then rebound
        // to Beta before settle, so Alpha's late result must not land in the reused row.
        alpha.loadedIcon = null;
        View reused = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, reused, list);
        settle();
        ImageView reusedIcon = (ImageView) all(reused, ImageView.class).get(0);
        assertNotNull(alpha.loadedIcon);
        assertSame("a row reused for Beta keeps Beta's placeholder", ImageManager.getPlaceholderBitmap(),
                ((BitmapDrawable) reusedIcon.getDrawable()).getBitmap());
    }

    @Test
    public void offerDialogOpensTheOffer() throws Exception {
        serveOffers(1);
        BMOfferWall wall = openWall();
        View dialog = openDialog(wall, 0);
        List<String> texts = shownTexts(dialog);
        for (String text : new String[]{"Alpha", "Dev Alpha", "Task Alpha", "Do it", "Earn 120 Gems"}) {
            assertTrue(texts.toString(), texts.contains(text));
        }
        // Opening the dialog sets wasClick, the flag RewardsTest uses to start the click polls.
        assertTrue(MyOffersManager.instance.wasClick);

        // The button label joins price and currency. For Alpha, a type 1 offer, it opens the
        // market url and dismisses the dialog.
        shownText(dialog, "Earn 120 Gems").performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.alpha", opened.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        dialog = openDialog(wall, 0);
        // The first clickable image in the dialog is its close image.
        clickableImages(dialog).get(0).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchOfferCopiesKeywordAndPostsToItsUrl() throws Exception {
        serveOffers(1);
        BMOfferWall wall = openWall();
        // Position 1 is Beta, the type 2 offer, whose dialog has a Copy button for the keyword.
        View dialog = openDialog(wall, 1);

        shownText(dialog, "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Beta words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied: Beta words", ShadowToast.getTextOfLatestToast());

        // For Beta, Earn posts to the offer's url (base + "/click") instead of opening it, then
        // dismisses the dialog once the post succeeds.
        shownText(dialog, "Earn 120 Gems").performClick();
        settle();
        assertEquals(1, requests("/click").size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchOfferPostFailingToasts() throws Exception {
        serveOffers(1);
        BMOfferWall wall = openWall();
        View dialog = openDialog(wall, 1);
        // Stopped after the dialog is open, so only the post fails.
        stopServer();

        shownText(dialog, "Earn 120 Gems").performClick();
        settle();
        assertEquals("Check the Connection and Try Again", ShadowToast.getTextOfLatestToast());
        // After a failure the dialog stays open so the user can retry.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Cleared so the next assertion can only see a toast from the second attempt.
        ShadowToast.reset();
        // A 204 answer with an empty body is expected to be treated as a failure too. The finally
        // block stops this server even if the click throws.
        HttpServer noContent = answerAll(204, "");
        try {
            shownText(dialog, "Earn 120 Gems").performClick();
            settle();
        } finally {
            noContent.stop(0);
        }
        assertEquals("Check the Connection and Try Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tagHandlerBulletsAndNumbersListItems() {
        // ul items become a tab, a bullet and a space; ol items are numbered from 1. Items are
        // joined by newlines with none after the last.
        assertEquals("\t• a\n\t• b", list("ul"));
        assertEquals("\t1. a\n\t2. b", list("ol"));
    }

    private static String list(String tag) {
        // MyTagHandler is an inner class, so it needs an OffersFragment instance to be created.
        OffersFragment.MyTagHandler handler = new OffersFragment().new MyTagHandler();
        Editable out = new SpannableStringBuilder();
        // Calls come in the order Html.fromHtml would make them: the list open tag, then open,
        // text and close for each li, then the list close. The XMLReader argument is null.
        handler.handleTag(true, tag, out, null);
        for (String item : new String[]{"a", "b"}) {
            handler.handleTag(true, "li", out, null);
            out.append(item);
            handler.handleTag(false, "li", out, null);
        }
        handler.handleTag(false, tag, out, null);
        return out.toString();
    }
}
