/*
 * Shows a list of offers taken from the shared BMOfferWall.offersResult data, filtered by an
 * integer type read from saved state or fragment arguments, and opens a detail dialog when a row
 * is tapped. onCreateView builds the list, the empty view and an adapter over typedOffers. Between
 * onStart and onStop, a local broadcast receiver refills the list or clears it. In the dialog, the
 * action button either opens the offer URL with ACTION_VIEW or, for type 2 offers, posts to the
 * URL in a KeywordNotifier task while a spinner overlay covers the dialog, then launches the
 * com.android.vending app after an HTTP 200 reply. MyTagHandler turns list tags in the HTML task
 * description into bullet or numbered lines.
 */
package com.my.offers.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.my.offers.sdk.Models.OffersResult.OfferItem;
import com.my.offers.sdk.Utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

public class OffersFragment extends Fragment{
    /**
     * Filter selector: 1 keeps offers with type below 4, 2 keeps type 4 only, and any other
     * nonzero value gives an empty list. 0 makes updateOffersUI do nothing. It is restored from
     * the "type" key of saved state or arguments.
     */
    private int mOfferwallType;
    private ListView listView;
    protected static final String ACTION_UPDATE_OFFERS = "offers_updated";
    protected static final String ACTION_HIDE_OFFERS = "offers_hide";
    private AlertDialog alert;
	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place. Assigning a
	 * new list here would leave the adapter showing the old one.
	 */
	private List<OfferItem> typedOffers = new ArrayList<OfferItem>();
	private OfferWallAdapter adapter;
	private View emptyView;

	/**
	 * && binds tighter than ||, so an item is kept when (offerType is 1 and item.type < 4) or
	 * (offerType is 2 and item.type is 4). For example, with items of type 0, 3, 4 and 5,
	 * offerType 1 keeps the 0 and the 3, offerType 2 keeps the 4, and offerType 5 keeps nothing.
	 * Null or empty input returns a new empty list.
	 */
	private List<OfferItem> filterOffers(int offerType, List<OfferItem> offers) {
		List<OfferItem> filteredList = new ArrayList<OfferItem>();
		if (offers != null && offers.size() > 0) {
			for (OfferItem item : offers) {
				if (offerType == 1
						&& item.type < 4
						|| offerType == 2
						&& (item.type == 4)) {
					filteredList.add(item);
				}
			}
		}
		return filteredList;
	}

    /**
     * Stacks two rounded rectangles with a 5dp radius: a grey one at full size, and above it a
     * blue gradient inset 2dp from the bottom. The grey strip left showing at the bottom looks
     * like a shadow under the Copy button.
     */
    private Drawable getCopyBackground(Resources r)
    {
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        // RoundRectShape and setCornerRadii both take eight values, an x and a y radius for each
        // of the four corners.
        float[] radiusArray = {radius, radius, radius, radius, radius, radius, radius, radius};
        int shadowColor = Color.parseColor("#989898");
        int gradientTop = Color.parseColor("#6Fb5f1");
        int gradientBottom = Color.parseColor("#5D90D1");

        RoundRectShape r1 = new RoundRectShape(radiusArray, null, null);
        ShapeDrawable shadowDrawable = new ShapeDrawable(r1);
        shadowDrawable.getPaint().setColor(shadowColor);


        // The bottom colour is listed twice, so the blend from the top colour to the bottom colour
        // finishes halfway down and the lower half is solid.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gradientTop,gradientBottom,gradientBottom});
        gradient.setCornerRadii(radiusArray);

        Drawable[] layers = new Drawable[]{shadowDrawable, gradient };
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        int shadowMargin  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        layerDrawable.setLayerInset(0,0,0,0,0);
        // Layer 1 (the gradient) stops shadowMargin pixels above the bottom, and layer 0 fills the
        // whole bounds.
        layerDrawable.setLayerInset(1, 0, 0, 0, shadowMargin);

        return layerDrawable;
    }

	/**
	 * Returns null when act is null, so callers must check before adding the view. The refresh
	 * image calls updateOffers only when the activity is a BMOfferWall; in any other activity a
	 * tap does nothing.
	 */
	public static View getEmptyView(final Activity act)
    {
        if (act == null){
            return null;
        }
        DisplayMetrics metrics = act.getResources().getDisplayMetrics();

        LinearLayout container = new LinearLayout(act);
        container.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // CENTER_IN_PARENT only has an effect because onCreateView adds this view to a
        // RelativeLayout.
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.setLayoutParams(containerParams);

        TextView firstTextView = new TextView(act);
        LinearLayout.LayoutParams firstTextViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        firstTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        firstTextView.setLayoutParams(firstTextViewParams);
        firstTextView.setTypeface(null, Typeface.BOLD);
        firstTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        firstTextView.setTextColor(Color.parseColor("#333333"));
        firstTextView.setText("Sorry, but we don't have any\noffers for you right now.");
        container.addView(firstTextView);

        TextView secondTextView = new TextView(act);
        LinearLayout.LayoutParams secondTextViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        secondTextViewParams.setMargins(0, Utils.dpToPx(20, metrics), 0, 0);
        secondTextView.setLayoutParams(secondTextViewParams);
        secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        secondTextView.setTextColor(Color.parseColor("#333333"));
        secondTextView.setText("Our offers are always updating.\nRefresh this list or come back later!");
        container.addView(secondTextView);

        ImageView refreshButton = new ImageView(act);
        LinearLayout.LayoutParams refreshButtonParams = new LinearLayout.LayoutParams(Utils.dpToPx(200, metrics), Utils.dpToPx(70, metrics));
        refreshButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        refreshButtonParams.setMargins(0, Utils.dpToPx(40, metrics), 0, Utils.dpToPx(20, metrics));
        refreshButton.setLayoutParams(refreshButtonParams);
        refreshButton.setImageBitmap(ImageManager.getRefreshBitmap());
        refreshButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (act instanceof BMOfferWall)
                {
                    ((BMOfferWall)act).updateOffers();
                }
            }
        });

        refreshButton.setOnTouchListener(Utils.touchListener);
        container.addView(refreshButton);

        return container;
    }

    /**
     * Built the same way as getCopyBackground, but both layers use one colour, so the 2dp bottom
     * inset is invisible. The result is a flat rounded grey box behind the keyword.
     */
    private Drawable getKeywordsBackground(Resources r){
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        float[] radiusArray = {radius, radius, radius, radius, radius, radius, radius, radius};
        int shadowColor = Color.parseColor("#DBD7DB");
        int fillColor = Color.parseColor("#DBD7DB");

        RoundRectShape r1 = new RoundRectShape(radiusArray, null, null);
        ShapeDrawable shadowDrawable = new ShapeDrawable(r1);
        shadowDrawable.getPaint().setColor(shadowColor);

        RoundRectShape r2 = new RoundRectShape(radiusArray, null, null);
        ShapeDrawable gradient = new ShapeDrawable(r2);
        gradient.getPaint().setColor(fillColor);

        Drawable[] layers = new Drawable[]{shadowDrawable, gradient };
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        int shadowMargin  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        layerDrawable.setLayerInset(0,0,0,0,0);
        layerDrawable.setLayerInset(1, 0, 0, 0, shadowMargin);
        return layerDrawable;
    }


    /**
     * Unlike updateOffersUI with zero matches, this also hides the empty view, so the fragment
     * shows nothing at all. It needs adapter and emptyView from onCreateView.
     */
    private void hideUI() {
        typedOffers.clear();
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same receiver is registered under two filters, one per action. The single
        // unregisterReceiver call in onStop removes it from both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter(ACTION_UPDATE_OFFERS));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter(ACTION_HIDE_OFFERS));
    }

    /**
     * Dispatches on the intent action; any other action is ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_UPDATE_OFFERS.equals(action)){
                updateOffersUI();
            } else if (ACTION_HIDE_OFFERS.equals(action)){
                hideUI();
            }
        }
    };

    /**
     * With type 0 the list is left as it is. BMOfferWall.offersResult must be non-null here,
     * though a null data list just gives an empty result. Example: data with types 1, 3, 4 and 4
     * gives two rows for type 1 and two rows for type 2. The empty view is shown only when no
     * offer matches.
     */
    private void updateOffersUI() {
        if (mOfferwallType != 0) {
            typedOffers.clear();
            typedOffers.addAll(filterOffers(mOfferwallType, BMOfferWall.offersResult.data));
            adapter.notifyDataSetChanged();
            if (typedOffers.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Dismisses any dialog still showing, so the alert field refers to the single visible dialog.
     * If the fragment has no activity, nothing is built. The dialog content is a vertical
     * contentContainer with spinnerLayout stacked over it inside a RelativeLayout.
     */
    private void showDialog(final OfferItem offerItem){
       if (alert != null && alert.isShowing())
       {
           alert.dismiss();
       }

       final Activity act = getActivity();
       if (act != null)
       {
           // The Holo light dialog theme is applied through a wrapper, so the dialog's look does
           // not depend on the activity's theme.
           AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(act, android.R.style.Theme_Holo_Light_Dialog));
           DisplayMetrics metrics = getResources().getDisplayMetrics();

           LinearLayout contentContainer = new LinearLayout(act);
           // The id is required because spinnerLayout's ALIGN rules refer to contentContainer by
           // id.
           contentContainer.setId(ViewIdManager.getNewId());
           contentContainer.setOrientation(LinearLayout.VERTICAL);
           contentContainer.setPadding(Utils.dpToPx(15, metrics), 0, Utils.dpToPx(15, metrics), 0);
           contentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

           final ImageView closeButton = new ImageView(act);
           closeButton.setPadding(Utils.dpToPx(10, metrics), Utils.dpToPx(10, metrics), 0, Utils.dpToPx(10, metrics));
           closeButton.setImageBitmap(ImageManager.getCloseImageBitmap());
           LinearLayout.LayoutParams closeButtonParams = new LinearLayout.LayoutParams(Utils.dpToPx(35, metrics), Utils.dpToPx(35, metrics));
           // The negative -5dp right margin pushes the close icon past the container's 15dp right
           // padding, toward the dialog edge.
           closeButtonParams.setMargins(0, Utils.dpToPx(5, metrics), Utils.dpToPx(-5, metrics), 0);
           closeButtonParams.gravity = Gravity.RIGHT;
           closeButton.setLayoutParams(closeButtonParams);

           contentContainer.addView(closeButton);

           LinearLayout header = new LinearLayout(act);
           header.setOrientation(LinearLayout.HORIZONTAL);
           LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
           // The -25dp top margin pulls the header up into the close button's row, so the icon and
           // title line up beside the close icon rather than below it.
           headerParams.setMargins(0, Utils.dpToPx(-25, metrics), 0, 0);
           header.setLayoutParams(headerParams);
           header.setGravity(Gravity.CENTER_VERTICAL);

           final ImageView iconImageView = new ImageView(act);
           iconImageView.setImageBitmap(offerItem.loadedIcon);
           iconImageView.setId(ViewIdManager.getNewId());
           LinearLayout.LayoutParams iconImageViewParams = new LinearLayout.LayoutParams(
                   Utils.dpToPx(60, metrics), Utils.dpToPx(60, metrics));
           iconImageView.setLayoutParams(iconImageViewParams);
           header.addView(iconImageView);

           LinearLayout titlesLayout = new LinearLayout(act);
           titlesLayout.setOrientation(LinearLayout.VERTICAL);
           titlesLayout.setGravity(Gravity.CENTER_VERTICAL);
           titlesLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

           TextView offerTitle = new TextView(act);
           offerTitle.setId(ViewIdManager.getNewId());
           offerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
           offerTitle.setTextColor(Color.parseColor("#1a1a1a"));
           offerTitle.setMaxLines(2);
           offerTitle.setText(offerItem.title);
           offerTitle.setTypeface(null, Typeface.BOLD);
           LinearLayout.LayoutParams offerTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
           offerTitleParams.setMargins(Utils.dpToPx(10, metrics), 0, 0, 0);
           offerTitle.setLayoutParams(offerTitleParams);
           titlesLayout.addView(offerTitle);

           TextView offerDeveloper = new TextView(act);
           offerDeveloper.setId(ViewIdManager.getNewId());
           offerDeveloper.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
           offerDeveloper.setTextColor(Color.parseColor("#1a1a1a"));
           offerDeveloper.setText(offerItem.developer_name);
           LinearLayout.LayoutParams developerNameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
           developerNameParams.setMargins(Utils.dpToPx(10, metrics), 0, 0, 0);
           offerDeveloper.setLayoutParams(developerNameParams);
           titlesLayout.addView(offerDeveloper);

           header.addView(titlesLayout);

           contentContainer.addView(header);

           View divider = new View(act);
           LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(1, metrics));
           divider.setLayoutParams(dividerParams);
           // The margins are set after setLayoutParams but still apply, because the view keeps
           // this same params object and reads it at layout time.
           dividerParams.setMargins(0, Utils.dpToPx(10, metrics), 0, 0);
           divider.setBackgroundColor(Color.parseColor("#848484"));
           contentContainer.addView(divider);

           TextView taskTitle = new TextView(act);
           taskTitle.setId(ViewIdManager.getNewId());
           taskTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
           taskTitle.setTextColor(Color.parseColor("#1a1a1a"));
           taskTitle.setText(offerItem.task_title);
           taskTitle.setTypeface(null, Typeface.BOLD);
           LinearLayout.LayoutParams taskTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
           taskTitleParams.setMargins(0, Utils.dpToPx(15, metrics), 0, 0);
           taskTitle.setLayoutParams(taskTitleParams);
           contentContainer.addView(taskTitle);

           TextView taskDescription = new TextView(act);
           taskDescription.setId(ViewIdManager.getNewId());
           taskDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
           taskDescription.setTextColor(Color.parseColor("#4d4d4d"));
           // A new handler is made for each dialog because it keeps list state (index, first,
           // parent) that would carry over between descriptions.
           Html.TagHandler tagHandler = new MyTagHandler();
           taskDescription.setText(Html.fromHtml(offerItem.task_description, null, tagHandler));
           // No extra spacing in pixels; lines are 1.3 times their normal height.
           taskDescription.setLineSpacing(0, 1.3f);
           LinearLayout.LayoutParams taskDescriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
           taskDescription.setLayoutParams(taskDescriptionParams);
           taskDescriptionParams.setMargins(0, Utils.dpToPx(5, metrics), 0, 0);
           contentContainer.addView(taskDescription);

           // Only type 2 offers get the keyword row; the same check adds the search note under the
           // action button.
           if (offerItem.type == 2)
           {
               RelativeLayout searchLayout = new RelativeLayout(act);
               searchLayout.setId(ViewIdManager.getNewId());
               searchLayout.setVisibility(View.VISIBLE);
               LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                       LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               searchParams.setMargins(0, Utils.dpToPx(15, metrics), 0, 0);
               searchLayout.setLayoutParams(searchParams);

               TextView copyTitle = new TextView(act);
               copyTitle.setId(ViewIdManager.getNewId());
               copyTitle.setText("Keyword:");
               copyTitle.setTextColor(Color.parseColor("#4d4d4d"));
               RelativeLayout.LayoutParams copyTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
               copyTitleParams.addRule(RelativeLayout.CENTER_VERTICAL);
               copyTitle.setLayoutParams(copyTitleParams);
               searchLayout.addView(copyTitle);

               Button copyButton = new Button(act);
               copyButton.setId(ViewIdManager.getNewId());
               copyButton.setText("Copy");
               copyButton.setTextColor(Color.parseColor("#FFFFFF"));
               RelativeLayout.LayoutParams copyButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
               copyButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
               copyButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
               copyButton.setLayoutParams(copyButtonParams);
               copyButton.setOnClickListener(new OnClickListener()
               {
                   @Override
                   public void onClick(View v)
                   {
                       ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Activity.CLIPBOARD_SERVICE);
                       // The keyword is both the clip label and the copied text.
                       ClipData clip = ClipData.newPlainText(offerItem.key_word, offerItem.key_word);
                       clipboard.setPrimaryClip(clip);
                       Toast.makeText(act, "Copied: " + offerItem.key_word,
                               Toast.LENGTH_SHORT).show();
                   }
               });
               copyButton.setOnTouchListener(Utils.touchListener);
               // setBackground exists from API 16; older versions use the deprecated
               // setBackgroundDrawable, which does the same thing.
               if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                   copyButton.setBackground(getCopyBackground(getResources()));
               } else {
                   copyButton.setBackgroundDrawable(getCopyBackground(getResources()));

               }
               searchLayout.addView(copyButton);

               TextView keywordTextView = new TextView(act);
               keywordTextView.setId(ViewIdManager.getNewId());
               keywordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
               keywordTextView.setText(offerItem.key_word);
               keywordTextView.setMinHeight(Utils.dpToPx(40, metrics));
               keywordTextView.setTextColor(Color.parseColor("#1a1a1a"));
               keywordTextView.setTypeface(null, Typeface.BOLD);
               RelativeLayout.LayoutParams keywordTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
               keywordTextViewParams.setMargins(Utils.dpToPx(5, metrics), 0, Utils.dpToPx(5, metrics), 0);
               // copyTitle and copyButton already have ids, so these rules place the keyword
               // between the label on the left and the button on the right.
               keywordTextViewParams.addRule(RelativeLayout.RIGHT_OF, copyTitle.getId());
               keywordTextViewParams.addRule(RelativeLayout.LEFT_OF, copyButton.getId());
               keywordTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
               keywordTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
               keywordTextView.setLayoutParams(keywordTextViewParams);
               searchLayout.addView(keywordTextView);

               if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                   keywordTextView.setBackground(getKeywordsBackground(getResources()));
               } else {
                   keywordTextView.setBackgroundDrawable(getKeywordsBackground(getResources()));
               }
               keywordTextView.setPadding(Utils.dpToPx(5, metrics), Utils.dpToPx(2, metrics), Utils.dpToPx(5, metrics), Utils.dpToPx(2, metrics));
               contentContainer.addView(searchLayout);
           }

           // Starts GONE and is shown by KeywordNotifier.onPreExecute. Being clickable, it takes
           // taps so the dialog controls underneath cannot be pressed while the request runs. Its
           // four ALIGN rules make it cover exactly the bounds of contentContainer.
           final LinearLayout spinnerLayout = new LinearLayout(act);
           RelativeLayout.LayoutParams spinnerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
           spinnerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, contentContainer.getId());
           spinnerLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, contentContainer.getId());
           spinnerLayoutParams.addRule(RelativeLayout.ALIGN_TOP, contentContainer.getId());
           spinnerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, contentContainer.getId());
           spinnerLayout.setLayoutParams(spinnerLayoutParams);
           spinnerLayout.setGravity(Gravity.CENTER);
           spinnerLayout.setBackgroundColor(Color.parseColor("#a1000000"));
           spinnerLayout.setClickable(true);

           ProgressBar pb = new ProgressBar(act);
           pb.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(80, metrics), Utils.dpToPx(80, metrics)));
           spinnerLayout.setVisibility(View.GONE);
           // SRC_IN replaces the spinner drawable's colour with orange while keeping its shape.
           pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ffff9100"), android.graphics.PorterDuff.Mode.SRC_IN);


           spinnerLayout.addView(pb);

           TextView visitAppButton = new TextView(act);
           visitAppButton.setId(ViewIdManager.getNewId());
           visitAppButton.setGravity(Gravity.CENTER);
           // Reads offersResult.currency directly, so offersResult must be set whenever a dialog
           // is opened.
           visitAppButton.setText("Earn " + offerItem.price + " " + BMOfferWall.offersResult.currency);
           visitAppButton.setTextColor(Color.parseColor("#FFFFFF"));
           visitAppButton.setTypeface(null, Typeface.BOLD);
           visitAppButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
           LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(Utils.dpToPx(200, metrics), Utils.dpToPx(50, metrics));
           buttonParams.setMargins(Utils.dpToPx(30, metrics), Utils.dpToPx(20, metrics), Utils.dpToPx(30, metrics), Utils.dpToPx(20, metrics));
           buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
           visitAppButton.setLayoutParams(buttonParams);
           visitAppButton.setOnClickListener(new OnClickListener()
           {
               @Override
               public void onClick(View v)
               {
                   // Type 2 offers keep the dialog open while the keyword request runs;
                   // KeywordNotifier closes it on success. Other types close it and hand the offer
                   // URL to whatever activity handles ACTION_VIEW.
                   if (offerItem.type == 2)
                   {
                       new KeywordNotifier(act, spinnerLayout, offerItem.url).execute();
                   }
                   else
                   {
                       if (alert != null && alert.isShowing())
                       {
                           alert.dismiss();
                       }
                       Intent intent = new Intent(Intent.ACTION_VIEW);
                       intent.setData(Uri.parse(offerItem.url));
                       startActivity(intent);
                   }

               }
           });

           visitAppButton.setOnTouchListener(Utils.touchListener);

           if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
               visitAppButton.setBackground(new BitmapDrawable(getResources(), ImageManager.getButtonCreditBitmap()));
           } else {
               visitAppButton.setBackgroundDrawable(new BitmapDrawable(getResources(), ImageManager.getButtonCreditBitmap()));
           }
           visitAppButton.setPadding(0, Utils.dpToPx(10, metrics), 0, Utils.dpToPx(10, metrics));
           contentContainer.addView(visitAppButton);

           if (offerItem.type == 2)
           {
               TextView searchOfferNotification = new TextView(act);
               searchOfferNotification.setId(ViewIdManager.getNewId());
               searchOfferNotification.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
               searchOfferNotification.setTextColor(Color.parseColor("#808080"));
               searchOfferNotification.setText(Html.fromHtml("* Search Offer requires you to manually find the promoted app in Google Play without direct link. " +
                       "If you copy the keyword above and use it for the Google Play search, you will find <b>" +
                       offerItem.title + "</b> within the first 200 search results!"));
               LinearLayout.LayoutParams searchOfferNotificationParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               searchOfferNotification.setLayoutParams(searchOfferNotificationParams);
               searchOfferNotificationParams.setMargins(0, 0, 0, Utils.dpToPx(15, metrics));
               contentContainer.addView(searchOfferNotification);
           }

           RelativeLayout alertContainer = new RelativeLayout(act);
           alertContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
           alertContainer.addView(contentContainer);
           // spinnerLayout is added after contentContainer, so it is drawn on top of it.
           alertContainer.addView(spinnerLayout);

           builder.setView(alertContainer);
           // Back and outside taps do not close the dialog, so the close icon, a successful action
           // or the next showDialog call are the only ways it is dismissed.
           builder.setCancelable(false);
           alert = builder.create();
           alert.show();
           // The listener is attached after create(), and at click time it reads the alert field,
           // so it dismisses whichever dialog that field holds.
           closeButton.setOnClickListener(new OnClickListener()
           {
               @Override
               public void onClick(View v)
               {
                   alert.dismiss();
               }
           });
       }
    }

    /**
     * An inner class, so it can read the fragment's alert field. The AsyncTask order is:
     * onPreExecute shows the spinner on the UI thread, doInBackground sends the POST on a worker
     * thread, and onPostExecute hides the spinner and then either launches the store app or shows
     * a toast.
     */
    class KeywordNotifier extends AsyncTask<Void, Void, Boolean>
    {
        private Activity activity;
        private View spinnerLayout;
        private String url;

        public KeywordNotifier(Activity act, View spinnerLayout, String url)
        {
            this.activity = act;
            this.spinnerLayout = spinnerLayout;
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            String stringData = null;
            boolean ok = false;
            try
            {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Reads time out after 10 s and connecting after 15 s; either one throws an
                // IOException, which leaves ok false.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // Output is enabled but no body is ever written, so the POST goes out empty.
                conn.setDoOutput(true);
                if (MyOffersManager.isDebug())
                {
                    Log.e(MyOffersManager.TAG, url);
                }

                // getResponseCode sends the request. Only 200 counts as success, so a 201 or 204
                // is logged and treated as a failure.
                int responseCode = conn.getResponseCode();
                StringBuilder builder = new StringBuilder();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    // success is decided by the response code alone
                    ok = true;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    stringData = builder.toString();
                }
                else
                {
                    // An answer below 400, such as 204, has no error stream.
                    if (conn.getErrorStream() != null) {
                        // The error body is read only so it can go into the log below.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        reader.close();
                    }
                    Log.e(MyOffersManager.TAG, "code: " + responseCode + ", data: " + builder.toString());
                }

                // Reached only when no exception was thrown; on the exception paths the connection
                // is not disconnected here.
                conn.disconnect();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if (MyOffersManager.isDebug())
            {
                // stringData stays null unless a 200 body was read, so failures log "answer:
                // null".
                Log.d(MyOffersManager.TAG, url + " answer: " + stringData);
            }
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if (spinnerLayout != null)
            {
                spinnerLayout.setVisibility(View.GONE);
            }
            // On success the dialog is closed before the store app is launched.
            if (result){
                if (alert != null && alert.isShowing())
                {
                    alert.dismiss();
                }
                PackageManager pm = activity.getPackageManager();
                try {
                    // Returns null when no launchable activity exists for that package; then
                    // nothing opens, even though the dialog is already closed. Exceptions from the
                    // launch are swallowed.
                    Intent storeIntent = pm.getLaunchIntentForPackage("com.android.vending");
                    if (storeIntent != null) {
                        // NEW_TASK with CLEAR_TOP starts the store in its own task and clears
                        // activities above its root.
                        storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        storeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        activity.startActivity(storeIntent);
                    }
                } catch (Exception e){
                }

            } else {
                Toast.makeText(activity, "Check the Connection and Try Again", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (spinnerLayout != null){
                spinnerLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Html.fromHtml passes this handler every tag it does not render itself. The handler ignores
     * the opening flag and instead toggles first on each li call, so one call writes the marker
     * and the next resets. Example: "<ol><li>A</li><li>B</li></ol>" gives "\t1. A\n\t2. B". Only
     * the first marker skips the leading newline.
     */
    public class MyTagHandler implements Html.TagHandler {
        boolean first = true;
        boolean needNewLine = false;
        String parent=null;
        /**
         * The number for ordered items starts at 1 and is never reset, so a second ol in the same
         * description continues the count.
         */
        int index=1;
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // parent records the most recent list tag, opening or closing, and decides whether
            // each li gets a bullet or a number.
            if(tag.equals("ul")) parent="ul";
            else if(tag.equals("ol")) parent="ol";
            if(tag.equals("li")){
                if(parent.equals("ul")){
                    if(first){
                        if(needNewLine == false){
                            needNewLine = true;
                            output.append("\t• ");
                        } else {
                            output.append("\n\t• ");
                        }
                        first = false;
                    } else {
                        first = true;
                    }

                }
                else{
                    if(first){
                        if(needNewLine == false){
                            needNewLine = true;
                            output.append("\t"+index+". ");
                        } else {
                            output.append("\n\t"+index+". ");
                        }
                        first = false;
                        index++;
                    } else {
                        first = true;
                    }
                }
            }
        }
    }

    /**
     * The list and the empty view share a RelativeLayout, so the empty view sits centred over the
     * list area. The type comes from saved state first, then the arguments, and otherwise stays 0.
     * typedOffers starts empty, so rows appear only after an update broadcast calls
     * updateOffersUI. The currency falls back to "" when offersResult is not yet set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        RelativeLayout mainLayout = new RelativeLayout(inflater.getContext());
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        listView = new ListView(inflater.getContext());
        RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setBackgroundColor(Color.WHITE);
        listView.setLayoutParams(listViewParams);
        listView.setPadding(Utils.dpToPx(10, metrics), 0, Utils.dpToPx(10, metrics), 0);
        mainLayout.addView(listView);

        listView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // The position check keeps a stale tap from reading past the end if the list
                // shrank after the tap.
                if (typedOffers.size() > position){
                    showDialog(typedOffers.get(position));
                    // Sets wasClick on the shared manager instance after the dialog has been
                    // requested for the tapped offer.
                    MyOffersManager.instance.wasClick = true;
                }
            }
        });

        if (savedInstanceState != null){
            mOfferwallType = savedInstanceState.getInt("type");
        } else {
            Bundle extra = getArguments();
            if (extra != null){
                mOfferwallType = extra.getInt("type");
            }
        }

        emptyView = OffersFragment.getEmptyView(getActivity());
        if (emptyView != null){
            emptyView.setVisibility(View.GONE);
            mainLayout.addView(emptyView);
        }

        adapter = new OfferWallAdapter(getActivity(), typedOffers,
                              BMOfferWall.offersResult != null ? BMOfferWall.offersResult.currency : "");
        listView.setAdapter(adapter);

        return mainLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", mOfferwallType);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop mirrors the registration in onStart, so no broadcast
        // updates the views while the fragment is stopped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onStop();
    }
}
