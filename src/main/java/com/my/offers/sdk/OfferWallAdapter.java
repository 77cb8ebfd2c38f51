/*
 * Adapts a list of offer items to the offer wall's rows, reusing each row's views through a Holder
 * kept in the view's tag. Text comes from the item and from the shared BMOfferWall.offersResult.
 * Icons are fetched by ImageLoader tasks on a shared bounded executor and cached on the item, so a
 * row bound again shows the icon without a new download. When the result allows rejection, each
 * row's hide button opens a dialog. Confirming it queues a DISABLE action for SendService, records
 * the package in BMOfferWall.hidedApps and broadcasts ACTION_UPDATE_OFFERS for listeners to
 * refresh the list.
 */
package com.my.offers.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.offers.sdk.Models.OffersResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OfferWallAdapter extends BaseAdapter {

    //Executor for icon loading
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    /**
     * Seconds an idle thread above the five core threads waits before it ends.
     */
    private static final int KEEP_ALIVE = 5;
    /**
     * Bounded to 10 queued loads. Once that is full, the pool grows toward 128 threads. After
     * that, the oldest queued load is dropped; its row keeps the placeholder until it is bound
     * again.
     */
    private static final BlockingQueue<Runnable> sWorkQueue =
            new LinkedBlockingQueue<>(10);
    /**
     * Static, so every adapter instance shares the same icon threads and queue.
     */
    private static final ThreadPoolExecutor sExecutor =
            new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sWorkQueue, new ThreadPoolExecutor.DiscardOldestPolicy());



    private Activity activity;
    private List<OffersResult.OfferItem> list = new ArrayList<>();


    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated.
     */
    static public class Holder {
        TextView titleText;
        TextView descText;
        TextView currencyText;
        TextView priceText;
        ImageView icon;
        LinearLayout layout;

        ImageView hideButton;
    }


    public OfferWallAdapter(Activity activity, List<OffersResult.OfferItem> list, String currency) {
        // The caller's list is stored, not copied, so clear() also empties the caller's list.
        this.list = list;
        this.activity = activity;
        this.currency = currency;
    }

    public void clear(){
        list.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    final private int PRICE_TEXT_SIZE_20 = 20;
    final private int PRICE_TEXT_SIZE_18 = 18;
    private String currency;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null){
            holder = new Holder();
            convertView = initView(holder);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
        try {
            final OffersResult.OfferItem offerItem = getItem(position);
            //Init view
            holder.titleText.setText(offerItem.title);
            holder.descText.setText(offerItem.description);
            // read at bind time: the adapter is made before the wall's first answer arrives
            holder.currencyText.setText(BMOfferWall.offersResult.currency);
            // Offers of the OUT_OFFERWALL type show "GET" at 18 sp. Other offers show their price
            // as text at 20 sp, so a price of 150 reads "150".
            if(OffersFragment.OffersTypes.get(offerItem.type) == OffersFragment.OffersTypes.OUT_OFFERWALL) {
                holder.priceText.setText("GET");
                holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, PRICE_TEXT_SIZE_18);
            }
            else {
                holder.priceText.setText(offerItem.price + "");
                holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, PRICE_TEXT_SIZE_20);
            }

            // the offer this row shows now: a load for an earlier offer doesn't land on it
            holder.icon.setTag(offerItem);
            //Если мы уже скачали изображение
            if (offerItem.loadedIcon != null) {
                holder.icon.setImageBitmap(offerItem.loadedIcon);
            } else {
                // A placeholder is shown first, so a recycled row does not flash the previous
                // offer's icon.
                holder.icon.setImageBitmap(ImageManager.getPlaceholderBitmap());
                // A new task is started on each bind of an item with no cached icon, so a fast
                // re-bind can start a second download for the same item.
                ImageLoader imageLoader = new ImageLoader(this, offerItem, holder);
                imageLoader.executeOnExecutor(sExecutor);
            }

            // The hide button is wired only when the shared result has reject set to 1; otherwise
            // it is removed from the layout.
            if(BMOfferWall.offersResult.reject == 1) {

                holder.hideButton.setImageBitmap(ImageManager.getCloseImageBitmap());
                holder.hideButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //Добавить причины отключения офферов
                        final String[] removeReasons = {"I am not interested", "Not available in my country", "Not compatible with my device"};

                        Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        View dialogView = activity.getLayoutInflater().inflate(R.layout.hide_offer_dialog, null, false);
                        TextView offer_name = dialogView.findViewById(R.id.offer_name);
                        offer_name.setText(offerItem.title);
                        ImageView imageView = dialogView.findViewById(R.id.offer_icon);
                        // If the icon has not loaded yet, this is null and the image view stays
                        // empty.
                        imageView.setImageBitmap(offerItem.loadedIcon);
                        TextView tv = dialogView.findViewById(R.id.title);
                        tv.setText("Why do you want to remove " + offerItem.title);
                        Button cancel = dialogView.findViewById(R.id.cancel);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        Button remove = dialogView.findViewById(R.id.remove);
                        remove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is closed first; the removal is then queued as a
                                // DISABLE action, and the service is started only if it is not
                                // already running.
                                dialog.dismiss();

                                Map<String, String> params = new HashMap<>();
                                params.put("offer_id", offerItem.offer_id);
                                SendService.addAction(new BaseModel(BaseModel.RequestType.DISABLE, params));
                                if (!SendService.isRun) {
                                    Intent intent = new Intent(MyOffersManagerBase.ServiceAction);
                                    intent.setPackage(activity.getPackageName());
                                    activity.startService(intent);
                                }
                                // The package name is recorded, not the offer id, so every offer
                                // sharing that package is affected by the shared set.
                                BMOfferWall.hidedApps.add(offerItem.package_name);
                                //Сообщаем, что список обновился
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(OffersFragment.ACTION_UPDATE_OFFERS));
                            }
                        });

                        dialog.setContentView(dialogView);
                        dialog.show();
                    }
                });
            }else holder.hideButton.setVisibility(View.GONE);
        } catch (ClassCastException e){
            // A ClassCastException while binding is only logged, and the row is returned as far as
            // it was bound.
            Log.e(MyOffersManager.TAG, "Gson proguard settings error. Try to add to your proguard config file: " +
                    "-keepattributes Signature");
        }

        return convertView;
    }

    /**
     * Fills the holder's fields from the inflated offer_item layout and gives the cost area the
     * coins bitmap as its background.
     */
    private View initView(Holder holder) {
        View view = activity.getLayoutInflater().inflate(R.layout.offer_item, null, false);
            holder.currencyText = view.findViewById(R.id.currency_name);
            holder.titleText = view.findViewById(R.id.app_name);
            holder.descText = view.findViewById(R.id.app_description);
            holder.priceText = view.findViewById(R.id.cost);
            holder.icon = view.findViewById(R.id.offer_icon);
            holder.hideButton = view.findViewById(R.id.hide_offer);

        LinearLayout layout = view.findViewById(R.id.cost_layout);
        Resources resources = activity.getResources();

        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(new BitmapDrawable(resources, ImageManager.getCoinsBackBitmap()));
        } else{
            layout.setBackgroundDrawable(new BitmapDrawable(resources, ImageManager.getCoinsBackBitmap()));
        }

        return view;
    }

    /**
     * Builds two rounded rectangles with 5 dp corners, layered. The top layer is inset 2 dp from
     * the bottom, so the bottom layer shows as a 2 dp band beneath it.
     */
    private Drawable getCostBackground(Resources resources){
        float round = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        float roundMatrix[] = new float[]{round, round, round, round, round, round, round, round};
        RoundRectShape rr1 = new RoundRectShape(roundMatrix, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr1);
        drawable.getPaint().setColor(startColor);

        RoundRectShape rr2= new RoundRectShape(roundMatrix, null, null);
        ShapeDrawable drawable2 = new ShapeDrawable(rr2);
        drawable2.getPaint().setColor(endColor);
        Drawable[] drawables = new Drawable[]{drawable, drawable2};

        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        //layer 1 is inset from the bottom by 2dp, layer 0 has no inset
        int bottomInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources
                .getDisplayMetrics());
        layerDrawable.setLayerInset(0,0,0,0,0);
        layerDrawable.setLayerInset(1,0,0,0,bottomInset);

        return layerDrawable;
    }

    int startColor = Color.parseColor("#C35709");
    int endColor = Color.parseColor("#FF6E05");

    @Override
    public OffersResult.OfferItem getItem(int position) {
        return list.get(position);
    }


    /**
     * Downloads one offer's icon off the main thread; it keeps the holder it was started for so it
     * can check that the row still shows the same offer.
     */
    class ImageLoader extends AsyncTask<Void, Void, Bitmap>{

        final OffersResult.OfferItem offerItem;
        final Holder holder;
        final OfferWallAdapter adapter;

        ImageLoader(OfferWallAdapter adapter, OffersResult.OfferItem item, Holder holder) {
            this.adapter = adapter;
            this.offerItem = item;
            this.holder = holder;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                // A malformed icon URL throws MalformedURLException, an IOException, so it also
                // ends with a null bitmap.
                URL url = new URL(offerItem.icon);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode; that null is passed on like
                // a failed download.
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Only a decoded bitmap is cached. A null from a bad stream or an IOException does not
            // overwrite anything. It is shown only if the row still shows this offer.
            if(bitmap != null){
                offerItem.loadedIcon = bitmap;
                if (holder.icon.getTag() == offerItem) {
                    holder.icon.setImageBitmap(bitmap);
                }
            }
        }
    }
}
