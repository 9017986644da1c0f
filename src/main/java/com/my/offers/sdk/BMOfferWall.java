/*
 * Builds a full-screen offer wall entirely in code: a title bar with a close button, a tip strip,
 * a footer, and a tab host whose two tabs page through a ViewPager. Each onResume clears the
 * shared static offersResult, tells the fragments to hide their offers and starts RequestSender.
 * RequestSender POSTs the request parameters, parses the JSON answer with Gson and drops offers
 * whose package is already installed with a launcher icon. onPostExecute then stores the result in
 * the static field, fills the header and footer texts and rebuilds the tabs. It ends with a
 * broadcast so the OffersFragment pages reload from offersResult; all views must exist from
 * onCreate before updateOffers runs.
 */
package com.my.offers.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.my.offers.sdk.Models.OffersResult;
import com.my.offers.sdk.Utils.Utils;
import com.my.offers.sdk.tabs.TabsAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BMOfferWall extends FragmentActivity {

    private TabHost mTabHost;
    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    private RelativeLayout progressBarView;
    private View emptyView;
    private TextView offerWallTitle;
    private TextView offerWallFooter;
    private TextView offerWallTip;
    /**
     * Tab index saved by updateOffers before the reload and restored by refreshTabs after the
     * adapter is rebuilt, so a refresh keeps the user on the same tab.
     */
    private int currentTab;
    /**
     * Static so that fragments created by the tabs adapter can read the latest result; it outlives
     * any single activity instance and is replaced only when a request returns a parsed result.
     */
    protected static OffersResult offersResult;

    /**
     * Runs one offer-wall request per execute; onPreExecute and onPostExecute touch the activity's
     * views on the UI thread while doInBackground does network and package-manager work off it.
     */
    class RequestSender extends AsyncTask<Void, Void, OffersResult> {

        @Override
        protected OffersResult doInBackground(Void... params) {
            // code and data stay 0 and null if the connection fails, so the debug log still prints
            // and the method returns null, which onPostExecute treats as no connection.
            int code = 0;
            String data = null;
            try {
                // The base host can be replaced through the offers.base.url system property; the
                // path comes from the OFFERWALL request type.
                final URL url = new URL(System.getProperty("offers.base.url", "https://api-host.example") +
                        BaseModel.RequestType.OFFERWALL.getLink());

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Read timeout 10 s and connect timeout 15 s; a timeout throws, is caught below
                // and leaves data null.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // The body is built by the request type from this activity's context and is
                // written as UTF-8 below.
                String request = BaseModel.RequestType.OFFERWALL.getParams(BMOfferWall.this, null);
                if (MyOffersManager.isDebug()) {
                    Log.e(MyOffersManager.TAG, BaseModel.RequestType.OFFERWALL.getLink() + " request: " + request);
                }
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(request);
                writer.flush();
                writer.close();
                os.close();
                StringBuilder builder = new StringBuilder();
                // Called only after the body is written and closed; it blocks until the server's
                // status line is read.
                code = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, is logged with the error
                // body and leaves data null, so nothing is parsed.
                if (code != HttpURLConnection.HTTP_OK) {
                    // An answer below 400, such as 204, has no error stream.
                    if (connection.getErrorStream() != null) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            builder.append(line);
                        }
                        bufferedReader.close();
                    }
                    Log.e(MyOffersManager.TAG, "code: " + connection.getResponseCode() + ", data: " + builder.toString());
                } else {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line);
                    }
                    bufferedReader.close();
                    // Lines are joined without separators, so newlines inside the body are
                    // dropped; JSON parsing does not depend on them.
                    data = builder.toString();
                }

                // Sits inside the try, so it is not reached when an earlier step throws.
                connection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (MyOffersManager.isDebug()) {
                Log.d(MyOffersManager.TAG, BaseModel.RequestType.OFFERWALL.getLink() + " answer: " + code
                        + " " + data);
            }
            OffersResult result = null;
            if (data != null) {
                // If parsing throws, result stays null; if a later step throws, the partly
                // processed result is still returned.
                try {
                    result = new Gson().fromJson(data, OffersResult.class);
                    // In mode 2 only the first offer is rewritten with a fixed title, description
                    // and price of 200, and the currency shown in the header becomes Coins.
                    if(result.mode == 2 && result.data != null && result.data.size() > 0) {
                        result.data.get(0).title = "Click to earn more coins";
                        result.data.get(0).description = "Download & Run This App";
                        result.currency = "Coins";
                        result.data.get(0).price = 200;
                    }

                    // The installed-package scan runs only when there are offers to filter.
                    if(result.data!=null && result.data.size() > 0){
                        // Matches are collected and removed after the loop, because removing from
                        // result.data while its iterator runs would throw
                        // ConcurrentModificationException.
                        List<OffersResult.OfferItem> removed = new ArrayList<OffersResult.OfferItem>();
                        List<PackageInfo> installedApps = getInstalledApps(BMOfferWall.this);

                        for(Iterator<OffersResult.OfferItem> iterator = result.data.iterator(); iterator.hasNext(); ) {
                            OffersResult.OfferItem value = iterator.next();
                            // Icon URLs containing no "http" anywhere, for example
                            // "//cdn/icon.png", get an "https:" prefix so they load as absolute
                            // URLs; "https" itself also contains "http" and is left alone.
                            if(value.icon != null && !value.icon.contains("http")){
                                value.icon = "https:" + value.icon;
                            }
                            for (Iterator<PackageInfo> iterator1 = installedApps.iterator(); iterator1.hasNext(); ) {

                                PackageInfo packageInfo = iterator1.next();

                                // An offer is dropped once its package_name equals an installed
                                // launchable package; offers with a null package_name are always
                                // kept.
                                if (value.package_name != null && value.package_name.equals(packageInfo.packageName)){
                                    removed.add(value);
                                    break;
                                }
                            }
                        }

                        result.data.removeAll(removed);
                    }
                    // The callback type from the answer is passed to MyOffersManager on every
                    // successful parse, even when the offer list is empty.
                    MyOffersManager.setCallbackType(result.callback);
                } catch (ClassCastException e) {
                    Log.e("BMOfferWall", "Gson proguard settings error. Try to add to your proguard config file: -keepattributes Signature");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Returns the offers whose package is installed and launchable with a non-default icon, in
         * installed-package order and at most one offer per package, using the same filter as
         * getInstalledApps.
         */
        public List<OffersResult.OfferItem> getDuplicateApps(Context context, List<OffersResult.OfferItem> appList) {
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packageList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
            List<OffersResult.OfferItem> ret = new ArrayList<OffersResult.OfferItem>();
            // Reference icon used to ignore apps that show only the system default activity icon;
            // the comparison uses Drawable.equals.
            Drawable defaultIcon = packageManager.getDefaultActivityIcon();

            for (PackageInfo packageInfo : packageList) {
                // Skip this app itself and only consider packages that have a
                // launch activity with an icon other than the default one.
                if (!context.getPackageName().equals(packageInfo.packageName)) {
                    try {
                        Intent intent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                        if (intent == null) {
                            continue;
                        } else {
                            // getActivityIcon throws NameNotFoundException when the activity
                            // cannot be resolved; that package is then logged and skipped.
                            Drawable icon = packageManager.getActivityIcon(intent);
                            if (icon != null && !defaultIcon.equals(icon)) {

                                for(Iterator<OffersResult.OfferItem> iterator = appList.iterator(); iterator.hasNext(); ) {

                                    OffersResult.OfferItem offerItem = iterator.next();

                                    if (offerItem.package_name != null && offerItem.package_name.equals(packageInfo.packageName)){
                                        ret.add(offerItem);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.i("MyTag", "Unknown package name " + packageInfo.packageName);
                    }
                }
            }
            return ret;
        }

        /**
         * Lists installed packages other than this app that have a launch intent and an icon
         * differing from the default activity icon; doInBackground uses this list to hide offers
         * for apps already present, on the worker thread because it queries every package.
         */
        public List<PackageInfo> getInstalledApps(Context context) {

            PackageManager packageManager = context.getPackageManager();
            // GET_META_DATA is requested, but only packageName is read from the results.
            List<PackageInfo> packageList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
            List<PackageInfo> ret = new ArrayList<PackageInfo>();
            Drawable defaultIcon = packageManager.getDefaultActivityIcon();

            for (PackageInfo packageInfo : packageList) {

                // Skip this app itself and only keep packages that have a
                // launch activity with an icon other than the default one.
                if (!context.getPackageName().equals(packageInfo.packageName)) {
                    try {
                        Intent intent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                        if (intent == null) {
                            continue;
                        } else {
                            Drawable icon = packageManager.getActivityIcon(intent);
                            if (icon != null && !defaultIcon.equals(icon)) {
                                ret.add(packageInfo);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.i("MyTag", "Unknown package name " + packageInfo.packageName);
                    }
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(OffersResult offersResult) {
            super.onPostExecute(offersResult);

            if (progressBarView != null) {
                progressBarView.setVisibility(View.GONE);
            }
            // A null result covers every failure path in doInBackground, including HTTP and parse
            // errors, and all of them show the same no-connection toast.
            if (offersResult != null) {
                BMOfferWall.offersResult = offersResult;
                if (offerWallTitle != null) {
                    offerWallTitle.setText("Earn " + BMOfferWall.offersResult.currency);
                }
                if (offerWallFooter != null) {
                    // Concatenating with "" turns a null bottom_text into the text "null".
                    offerWallFooter.setText("" + BMOfferWall.offersResult.bottom_text);
                }
                if (offerWallTip != null) {
                    offerWallTip.setText("Complete any offer to earn " + BMOfferWall.offersResult.currency + "!");
                }
                // refreshTabs reads the static field set above, so it must come after that
                // assignment.
                refreshTabs();
            } else {
                Toast.makeText(BMOfferWall.this, "No Internet Connection", Toast.LENGTH_LONG).show();
                // updateOffers hid emptyView before the request; it is shown again only on
                // failure.
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts; because the view is clickable, it swallows
            // touches over the content while loading.
            progressBarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a two-layer rounded rectangle with 5 dp corners. The darker layer fills the bounds
     * and the lighter layer stops 2 dp short of the bottom, leaving a 2 dp darker strip below it.
     * At density 2.0 the radius is 10 px and the strip is 4 px.
     */
    private Drawable getBackground(Resources res) {
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res
                .getDisplayMetrics());
        // Eight values, an x and a y radius for each of the four corners; null inner arguments
        // give a filled shape with no hole.
        float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        int innerStrokeColor = Color.parseColor("#C35709");
        int outStrokeColor = Color.parseColor("#FF6E05");
        RoundRectShape inset = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable insetDrawable = new ShapeDrawable(inset);
        insetDrawable.getPaint().setColor(innerStrokeColor);

        RoundRectShape outset = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable outsetDrawable = new ShapeDrawable(outset);
        outsetDrawable.getPaint().setColor(outStrokeColor);

        Drawable layers[] = new Drawable[2];
        layers[0] = insetDrawable;
        layers[1] = outsetDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);

        int inset2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                res.getDisplayMetrics());
        // Layer 0 fills the whole bounds; layer 1 is drawn on top and ends inset2 pixels above the
        // bottom edge.
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        layerDrawable.setLayerInset(1, 0, 0, 0, inset2);

        return layerDrawable;
    }

    /**
     * Also assigns offerWallFooter, whose text is set from bottom_text in onPostExecute; the
     * container is pinned to the parent's bottom.
     */
    private View getFooterView() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout footerContainer = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        footerContainer.setLayoutParams(layoutParams);
        footerContainer.setBackgroundColor(Color.parseColor("#cccccc"));

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        // Only the top and right margins are set, both 5 dp; left and bottom stay 0.
        layoutParams.setMargins(0, margin, margin, 0);

        offerWallFooter = new TextView(this);
        offerWallFooter.setGravity(Gravity.CENTER);
        offerWallFooter.setLayoutParams(layoutParams);
        offerWallFooter.setTextColor(Color.parseColor("#4d4d4d"));
        offerWallFooter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        footerContainer.addView(offerWallFooter);

        return footerContainer;
    }

    /**
     * Assigns offerWallTip and returns its strip; onCreate places it below the title by adding a
     * BELOW rule to these same layout params.
     */
    private View getTipView() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout tipContainer = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tipContainer.setLayoutParams(layoutParams);
        tipContainer.setBackgroundColor(Color.parseColor("#338ed1"));

        offerWallTip = new TextView(this);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        layoutParams.setMargins(0, margin, margin, 0);
        offerWallTip.setLayoutParams(layoutParams);

        offerWallTip.setGravity(Gravity.CENTER);
        offerWallTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        offerWallTip.setTextColor(Color.parseColor("#FFFFFF"));
        offerWallTip.setId(ViewIdManager.getNewId());
        tipContainer.addView(offerWallTip);

        return tipContainer;
    }

    /**
     * Assigns offerWallTitle, 30 dp high with a 10 dp left margin, and adds a 40 dp close button
     * on the right that finishes the activity.
     */
    private View getTitleView() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout titleContainer = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        titleContainer.setLayoutParams(layoutParams);
        titleContainer.setBackgroundColor(Color.parseColor("#262626"));

        offerWallTitle = new TextView(this);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        layoutParams.setMargins(marginLeft, 0, 0, 0);
        offerWallTitle.setLayoutParams(layoutParams);

        offerWallTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        offerWallTitle.setTextColor(Color.parseColor("#DCDBDB"));
        offerWallTitle.setId(ViewIdManager.getNewId());

        titleContainer.addView(offerWallTitle);

        ImageView closeImageView = new ImageView(this);
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
        layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // 10 dp padding on each side leaves a 20 dp image inside the 40 dp touch area.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        closeImageView.setPadding(padding, padding, padding, padding);
        closeImageView.setLayoutParams(layoutParams);
        closeImageView.setImageBitmap(ImageManager.getCloseImageBitmap());
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BMOfferWall.this.finish();
            }
        });
        closeImageView.setOnTouchListener(Utils.touchListener);

        titleContainer.addView(closeImageView);

        return titleContainer;
    }

        /**
         * Rebuilds both tabs from scratch each time so their indicators follow the latest titles;
         * both use OffersFragment and differ only in the type argument, 1 for all tasks and 2 for
         * extra tasks.
         */
        private void refreshTabs() {
            // Reverses the setActivated(false) from updateOffers.
            mViewPager.setActivated(true);
            mTabsAdapter.clearAllTabs();
        Bundle args = new Bundle();
        args.putInt("type", 1);
        mTabsAdapter.addTab(mTabHost.newTabSpec("simple").setIndicator(offersResult.all_task_title), OffersFragment.class, args);
        // A new Bundle is created because the first one was handed to the first tab.
        args = new Bundle();
        args.putInt("type", 2);
            mTabsAdapter.addTab(mTabHost.newTabSpec("extra").setIndicator(offersResult.extra_task_title), OffersFragment.class, args);

        // Restores the index saved in updateOffers when it is still in range; with two tabs, a
        // saved index of 0 or 1 is restored.
        if (mTabsAdapter.getCount() > currentTab) {
            mViewPager.setCurrentItem(currentTab);
        }
        // Tells the fragments to reload from the static offersResult now that the tabs exist.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(OffersFragment.ACTION_UPDATE_OFFERS));
    }

    /**
     * Each call creates a new task, since an AsyncTask instance can be executed only once.
     */
    private void requestOffers() {
        (new RequestSender()).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String apiKey = MyOffersManager.getApiKey();
        // Without an API key the activity finishes before building any views; finishing inside
        // onCreate skips onStart and onResume, so updateOffers is not reached.
        if (apiKey == null) {
            finish();
            return;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        RelativeLayout container = new RelativeLayout(this);
        container.setBackgroundColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerLayoutParams);

        View footerContainer = getFooterView();
        // Ids are assigned before the RelativeLayout rules that refer to them are added.
        footerContainer.setId(ViewIdManager.getNewId());

        View titleContainer = getTitleView();
        titleContainer.setId(ViewIdManager.getNewId());
        container.addView(titleContainer);

        View tipContainer = getTipView();
        tipContainer.setId(ViewIdManager.getNewId());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipContainer.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, titleContainer.getId());
        tipContainer.setLayoutParams(params);

        container.addView(tipContainer);

        // The footer is added after the tip but is placed at the parent's bottom by its own
        // ALIGN_PARENT_BOTTOM rule.
        container.addView(footerContainer);

        // The TabHost is assembled by hand with the framework ids tabhost, tabs and tabcontent,
        // which setup needs to find its widget and content frame.
        mTabHost = new TabHost(this, null);
        RelativeLayout.LayoutParams tabHostLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tabHostLayoutParams.addRule(RelativeLayout.ABOVE, footerContainer.getId());
        tabHostLayoutParams.addRule(RelativeLayout.BELOW, tipContainer.getId());
        mTabHost.setLayoutParams(tabHostLayoutParams);
        mTabHost.setId(android.R.id.tabhost);
        container.addView(mTabHost);

        LinearLayout tabsContainer = new LinearLayout(this);
        RelativeLayout.LayoutParams tabsLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tabsContainer.setLayoutParams(tabsLayoutParams);
        tabsContainer.setId(ViewIdManager.getNewId());
        tabsContainer.setOrientation(LinearLayout.VERTICAL);
        mTabHost.addView(tabsContainer);

        TabWidget tabWidget = new TabWidget(this);
        LinearLayout.LayoutParams twlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        twlayoutParams.weight = 0;
        tabWidget.setId(android.R.id.tabs);
        tabWidget.setLayoutParams(twlayoutParams);
        tabWidget.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.addView(tabWidget);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(android.R.id.tabcontent);
        // The tab content frame gets zero size; the ViewPager below takes the remaining height
        // with weight 1 and shows the pages instead.
        LinearLayout.LayoutParams flayoutParams = new LinearLayout.LayoutParams(0, 0);
        flayoutParams.weight = 0;
        frameLayout.setLayoutParams(flayoutParams);
        tabsContainer.addView(frameLayout);

        FrameLayout realTab = new FrameLayout(this);
        realTab.setId(ViewIdManager.getNewId());
        realTab.setLayoutParams(flayoutParams);
        frameLayout.addView(realTab);

        mViewPager = new ViewPager(this);
        mViewPager.setId(ViewIdManager.getNewId());
        LinearLayout.LayoutParams playoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        playoutParams.weight = 1;
        mViewPager.setLayoutParams(playoutParams);
        tabsContainer.addView(mViewPager);

        // Added over the tab host and hidden until a request fails.
        emptyView = OffersFragment.getEmptyView(this);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            container.addView(emptyView);
        }

        // Added last, so it sits above all other children of the container while visible.
        progressBarView = new RelativeLayout(this);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        progressBarView.setLayoutParams(relativeLayoutParams);

        ProgressBar progressBar = new ProgressBar(this);
        relativeLayoutParams = new RelativeLayout.LayoutParams(Utils.dpToPx(80, dm), Utils.dpToPx(80, dm));
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(relativeLayoutParams);

        progressBarView.setVisibility(View.GONE);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF9100,
                PorterDuff.Mode.SRC_IN);
        progressBarView.addView(progressBar);

        progressBarView.setClickable(true);
        container.addView(progressBarView);

        setContentView(container);

        // Must run before TabsAdapter adds any tabs in refreshTabs.
        mTabHost.setup();

        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

        if (savedInstanceState != null) {
            // Restores the previously selected tab by its tag after the activity is recreated.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including a return from an offer's app, so newly installed apps
        // drop out of the list.
        updateOffers();
    }

    /**
     * Captures the tab index first so refreshTabs can restore it, then clears the shared list in
     * place and broadcasts ACTION_HIDE_OFFERS so fragments show nothing while the new request
     * runs.
     */
    public void updateOffers() {
        mViewPager.setActivated(false);
        emptyView.setVisibility(View.GONE);
        currentTab = mTabHost.getCurrentTab();
        if (offersResult != null && offersResult.data != null) {
            offersResult.data.clear();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(OffersFragment.ACTION_HIDE_OFFERS));
            requestOffers();
    }
}
