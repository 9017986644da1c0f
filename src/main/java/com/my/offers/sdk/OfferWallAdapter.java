/*
 * Feeds a list view with one row per offer, each row built entirely in code rather than from XML.
 * getView reuses a recycled row when the list passes one, taking its child views from a Holder
 * stored as the row's tag. When no row is passed it builds a new one with initView, which fills a
 * fresh Holder. Binding copies the title, description, price and currency string into the row. The
 * icon comes from the offer's cached bitmap; until that exists, a placeholder shows while an
 * ImageLoader task downloads it and caches the result on the offer, so later binds of that offer
 * skip the network.
 */
package com.my.offers.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.offers.sdk.Models.OffersResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Адаптер для офферваола
 */
public class OfferWallAdapter extends BaseAdapter {
    /**
     * Backing data. The constructor replaces this default with the caller's own list object, so
     * the adapter and the caller see the same entries.
     */
    private List<OffersResult.OfferItem> list = new ArrayList<OffersResult.OfferItem>();
    private Context context;
    private String currency;

    int darkColor = Color.parseColor("#C35709");
    int brightColor = Color.parseColor("#FF6E05");

    /**
     * Конструктор
     * @param context    - контекст приложения
     * @param list       - список оферов
     * @param currency   - валюта приложения
     */
    public OfferWallAdapter(Context context, List<OffersResult.OfferItem> list, String currency) {
        this.list = list;
        this.context = context;
        this.currency = currency;
    }

    /**
     * Получением отрисованного бекграунда для блока с ценой
     */
    private Drawable getCostBackground(Resources resources) {
        float pixels = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics() );
        float[] outerR = new float[] { pixels, pixels, pixels, pixels, pixels, pixels, pixels, pixels };
        ShapeDrawable layer1;
        ShapeDrawable layer2;
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        layer1 = new ShapeDrawable(rr);
        layer1.getPaint().setColor(darkColor);

        rr = new RoundRectShape(outerR, null, null);
        layer2 = new ShapeDrawable(rr);
        layer2.getPaint().setColor(brightColor);

        Drawable[] layers = { layer1, layer2 };
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        int margin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics() );

        layerDrawable.setLayerInset(0,  0,0,0,0);
        layerDrawable.setLayerInset(1,  0,0,0,margin);

        return layerDrawable;
    }

    /**
     * Создание View для одного оффера
     * @param holder - холдер, в который будут записаны указанные ссылки на View
     * @return - созданное View
     */
    private View initView(Holder holder){
        // Builds the row tree: a RelativeLayout with a 50x50 dp icon at the left, an 80x45 dp
        // price block at the right, and between them a vertical column holding title and
        // description. Every dp size goes through TypedValue.applyDimension, which multiplies by
        // display density, so 20 dp becomes 40 px on a density-2.0 screen; the int casts drop any
        // fraction.
        Resources resources = context.getResources();
        DisplayMetrics display = resources.getDisplayMetrics();

        RelativeLayout row = new RelativeLayout(context);
        AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        // 20 dp of space above and below each row, and none at the sides, so the icon and the
        // price block sit against the row's edges.
        row.setPadding(0, (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, display), 0 , (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, display) );
        row.setLayoutParams(rowParams);


        ImageView imgIcon = new ImageView(context);
        RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams((int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 50, display),(int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 50, display));
        paramsIcon.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        imgIcon.setLayoutParams(paramsIcon);
        imgIcon.setAdjustViewBounds(true);
        // The icon needs an id because the text column is positioned relative to it further down;
        // RelativeLayout rules refer to siblings only by id.
        imgIcon.setId(ViewIdManager.getNewId());

        holder.icon = imgIcon;
        row.addView(imgIcon);



        LinearLayout coinsL = new LinearLayout(context);
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams((int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 80, display),(int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 45, display));
        priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        priceParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        coinsL.setLayoutParams(priceParams);
        coinsL.setBackgroundColor(Color.parseColor("#ff6e05"));
        coinsL.setGravity(Gravity.CENTER);
        coinsL.setOrientation(LinearLayout.VERTICAL);



        TextView coins = new TextView(context);
        coins.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        coins.setTextColor(Color.parseColor("#FFFFFF"));
        coins.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        coins.setTypeface(null, Typeface.BOLD);

        holder.priceText = coins;
        coinsL.addView(coins);



        TextView coinsName = new TextView(context);


        LinearLayout.LayoutParams currencyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative top margin pulls the currency label 5 dp up, closer to the coin count above
        // it.
        currencyParams.setMargins(0, (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, -5, display),0,0);

        coinsName.setLayoutParams(currencyParams);


        coinsName.setTextColor(Color.parseColor("#FFFFFF"));
        coinsName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);


        holder.currencyText = coinsName;
        coinsL.addView(coinsName);

        holder.layout = coinsL;
        // Like the icon, the price block gets its id before the text column's LEFT_OF rule reads
        // it.
        coinsL.setId(ViewIdManager.getNewId());

        // setBackground exists only from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable instead. Either way this bitmap replaces the plain colour set on
        // the block earlier.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            coinsL.setBackground(new BitmapDrawable(resources, ImageManager.getCoinsBackBitmap()));
        } else {
            coinsL.setBackgroundDrawable(new BitmapDrawable(resources, ImageManager.getCoinsBackBitmap()));
        }

        int p = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2, display);
        // The bottom padding is 4 dp instead of 2, which lifts the price text slightly above the
        // block's centre.
        coinsL.setPadding(p, p, p, (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 4, display));

        row.addView(coinsL);


        LinearLayout texts = new LinearLayout(context);

        RelativeLayout.LayoutParams textsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // RIGHT_OF and LEFT_OF together squeeze the MATCH_PARENT column into the space between the
        // icon and the price block. Without them it would overlap both.
        textsParams.addRule(RelativeLayout.RIGHT_OF, holder.icon.getId());
        textsParams.addRule(RelativeLayout.LEFT_OF, holder.layout.getId());
        textsParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        textsParams.setMargins((int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, display), 0, (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, display), 0);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setLayoutParams(textsParams);




        TextView title = new TextView(context);
        title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        title.setTextColor(Color.parseColor("#222222"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Long titles are cut off after two lines; the description below gets the same limit.
        title.setMaxLines(2);

        title.setTypeface(null,Typeface.BOLD);

        holder.titleText = title;
        texts.addView(title);



        row.addView(texts);


        TextView desc = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, display),0,0);

        desc.setLayoutParams(params);
        desc.setTextColor(Color.parseColor("#4d4d4d"));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        desc.setMaxLines(2);
        holder.descText = desc;
        texts.addView(desc);

        return row;
    }

    /**
     * Empties the shared list object, so the caller's list loses its entries too.
     */
    public void clear(){
        list.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public OffersResult.OfferItem getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes whenever entries before it are
        // added or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A non-null view is a recycled row that already carries its Holder as tag, so only new
        // rows go through initView.
        if (view == null) {
            Holder holder = new Holder(this);
            view = initView(holder);
            view.setTag(holder);
        }

        final Holder holder = (Holder) view.getTag();

        // If the list holds objects of another class at runtime, the implicit cast of getItem's
        // result throws here. The row is then returned unbound, still showing whatever it showed
        // before.
        try {
            final OffersResult.OfferItem item = getItem(i);
            holder.titleText.setText(item.title);
            holder.descText.setText(item.description);
            // Every row shows the same currency string that was given to the constructor.
            holder.currencyText.setText(currency);

            // Concatenating with an empty string turns the price into text. If price is an int,
            // passing it directly would select setText(int), which looks up a string resource id.
            holder.priceText.setText("" + item.price);
            // The icon view remembers the offer it shows, so a late download for an offer that
            // this reused row no longer shows is not put into it.
            holder.icon.setTag(item);
            // A bitmap cached by an earlier ImageLoader is bound directly, with no network work.
            if (item.loadedIcon != null) {
                holder.icon.setImageBitmap(item.loadedIcon);
            } else {
                // load icon async and set it to view later (when loaded)

                holder.icon.setImageBitmap(ImageManager.getPlaceholderBitmap());

                // The placeholder set just above clears any icon left from the offer this row
                // showed before. THREAD_POOL_EXECUTOR lets several icon downloads run in parallel,
                // while plain execute() runs AsyncTasks one at a time from API 11 on.
                ImageLoader imgLoader = new ImageLoader(this, item, holder);
                imgLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (ClassCastException e) {
            Log.e("OffersSdk", "Gson proguard settings error. Try to add to your proguard config file: -keepattributes Signature");
        }

        return view;
    }


    /**
     * Downloads one offer's icon on a background thread and hands it to the main thread in
     * onPostExecute. It keeps the offer and the Holder of the row that asked for it; by the time
     * the download ends, that row may be showing a different offer.
     */
    class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
        final OfferWallAdapter adapter;
        final OffersResult.OfferItem offerItem;
        final Holder holder;

        ImageLoader(OfferWallAdapter adapter, OffersResult.OfferItem item, Holder holder) {
            this.adapter = adapter;
            this.offerItem = item;
            this.holder = holder;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Any IOException, including a malformed URL, is printed and yields null. decodeStream
            // also yields null when the bytes are not a decodable image, so onPostExecute sees the
            // same value for both failures.
            String url = offerItem.icon;
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, so it may touch views. On null nothing changes: the
            // placeholder stays and the offer stays uncached, so the next bind of that offer
            // starts another download.
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                offerItem.loadedIcon = bitmap;
                // Reference comparison against the offer that getView stored on the icon. If the
                // row was rebound meanwhile, only the offer's cache is updated.
                if (holder.icon.getTag() == offerItem) {
                    holder.icon.setImageBitmap(offerItem.loadedIcon);
                }
            }
        }
    }

    /**
     * Per-row references to the child views, kept as the row's tag so rebinding needs no view
     * lookups. layout is the price block; initView reads its id to place the text column.
     */
    public static class Holder {
        final OfferWallAdapter adapter;
        TextView titleText;
        TextView descText;
        TextView priceText;
        TextView currencyText;
        ImageView icon;
        LinearLayout layout;

        Holder(OfferWallAdapter adapter) {
            this.adapter = adapter;
        }
    }

}
