/*
 * Shows a list of offers built entirely in code, filtered by an offer-wall type taken from saved
 * state or fragment arguments, with an empty-state view layered over it. Between onStart and
 * onStop a local broadcast receiver refills the list from BMOfferWall.offersResult or clears it.
 * Tapping an item either opens the offer URL directly or builds a detail dialog in showDialog. In
 * that dialog the earn button opens the URL, or for keyword offers runs KeywordNotifier, a
 * background POST whose success dismisses the dialog and launches the com.android.vending package.
 * OffersTypes maps numeric offer codes to kinds and decides which fragment type lists each kind.
 */
package com.my.offers.sdk;

import android.annotation.SuppressLint;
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
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.Html.TagHandler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import com.my.offers.sdk.Models.InstallAppTask;
import com.my.offers.sdk.Models.OffersResult;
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

public class OffersFragment extends Fragment {

	/**
	 * Action strings for the local broadcasts this fragment handles; senders must use these exact
	 * values with LocalBroadcastManager for updateOffersUI or hideUI to run.
	 */
	protected static final String ACTION_UPDATE_OFFERS = "offers_updated";
	protected static final String ACTION_HIDE_OFFERS = "offers_hide";
	
	/**
	 * Ten minutes in milliseconds (10 * 60 * 1000 = 600000), passed to TaskCheckReceiver.setAlarm
	 * when an imported offer is started.
	 */
	public static final int CHECK_DELAY = 10 * 60 * 1000;
	
	/**
	 * Null when onCreateView ran without an attached activity, because getEmptyView then returns
	 * null and nothing is added.
	 */
	private View emptyView;
	/**
	 * The one detail dialog this fragment tracks; showDialog dismisses the previous one before
	 * replacing it, and the earn button and KeywordNotifier dismiss it through this field.
	 */
	private AlertDialog alert;

	private ListView listView;
	private OfferWallAdapter adapter;
	/**
	 * Zero means no type was given; updateOffersUI does nothing while it stays 0, and
	 * isFitToFragment only accepts 1 or 2.
	 */
	private int mOfferwallType;
	/**
	 * The same list instance is handed to the adapter, so it is always changed in place with clear
	 * and addAll and then notified; assigning a new list would leave the adapter showing the old
	 * one.
	 */
	private List<OffersResult.OfferItem> typedOffers = new ArrayList<OffersResult.OfferItem>();
	
	
	/**
	 * One receiver registered under two filters in onStart, dispatching on the intent action.
	 */
	private BroadcastReceiver updatereceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_UPDATE_OFFERS.equals(action)) {
				updateOffersUI();
			} else if (ACTION_HIDE_OFFERS.equals(action)) {
				hideUI();
			}
		}
	};
	

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout relativeLayout = new RelativeLayout(inflater.getContext());
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
        listView = new ListView(inflater.getContext());

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listView.setVerticalScrollBarEnabled(false);
        listView.setBackgroundColor(Color.WHITE);
        listView.setLayoutParams(lparams);
        relativeLayout.addView(listView);
        
        listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a click position past the data, for example after hideUI has
				// cleared the list but the view has not yet been redrawn.
				if (typedOffers.size() > position) {
					OffersResult.OfferItem offerItem = typedOffers.get(position);
					
					// OffersTypes.get turns unknown codes into NONE, so only code 10 opens the URL
					// straight away; every other code, unknown ones included, gets the dialog.
					if (OffersTypes.get(offerItem.type) == OffersTypes.OUT_OFFERWALL) {
						Uri uri = Uri.parse(offerItem.url);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						startActivity(intent);
					} else {
						showDialog(offerItem);
					}
					
					// Set for both paths, whether a browser was opened or a dialog was shown.
					MyOffersManager.instance.wasClick = true;
				}
			}
		});
        
        // Saved state wins over arguments so the type survives recreation; with neither present
        // the type stays 0 and the list is never filled.
        if (savedInstanceState != null) {
        	mOfferwallType = savedInstanceState.getInt("type");
        } else {
        	Bundle args = getArguments();

        	if (args != null) {
        		mOfferwallType = args.getInt("type");
        	}
        }
        
        // Added after the list so it draws above it inside the RelativeLayout; it starts hidden
        // until updateOffersUI finds no offers.
        emptyView = getEmptyView(getActivity());
        if (emptyView != null) {
        	emptyView.setVisibility(View.GONE);
        	relativeLayout.addView(emptyView);
        }
        
        // If offers have not been loaded yet the adapter gets an empty currency string.
        adapter = new OfferWallAdapter(getActivity(), typedOffers, BMOfferWall.offersResult != null ? BMOfferWall.offersResult.currency : "");
        listView.setAdapter(adapter);
        
		return relativeLayout;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same "type" key that onCreateView reads back.
		outState.putInt("type", mOfferwallType);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Both filters point to the same receiver instance, so the single unregisterReceiver call
		// in onStop removes both registrations.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updatereceiver, new IntentFilter(ACTION_UPDATE_OFFERS));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updatereceiver, new IntentFilter(ACTION_HIDE_OFFERS));
	}

	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updatereceiver);
		
		super.onStop();
	}
	
	/**
	 * Reads BMOfferWall.offersResult.data without a null check, so the update broadcast must only
	 * be sent after offersResult has been set; emptyView and adapter must also exist from
	 * onCreateView.
	 */
	private void updateOffersUI() {
		if (mOfferwallType != 0) {
			typedOffers.clear();
			typedOffers.addAll(filterOffers(mOfferwallType, BMOfferWall.offersResult.data));
			
			adapter.notifyDataSetChanged();
			
			// Example: a filter that keeps nothing leaves the list empty, so the "no offers" view
			// with its refresh image is shown.
			if (typedOffers.size() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Unlike an empty update, this also hides the empty view, leaving a blank white list instead
	 * of the "no offers" message.
	 */
	private void hideUI() {
		typedOffers.clear();
		
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(View.GONE);
	}
	
	/**
	 * Always returns a new list, empty when all is null or empty; an item is kept only if its type
	 * fits the fragment type and its package name is not in BMOfferWall.hidedApps. Example:
	 * fragment type 2 keeps a code-4 video offer and drops a code-1 install offer.
	 */
	private List<OffersResult.OfferItem> filterOffers(int offerwallType, List<OffersResult.OfferItem> all) {
		ArrayList<OffersResult.OfferItem> offers = new ArrayList<OffersResult.OfferItem>();
        
        if (all != null && all.size() > 0) {
        	for (OffersResult.OfferItem offerItem : all) {
        		if (OffersTypes.get(offerItem.type).isFitToFragment(offerwallType) && !BMOfferWall.hidedApps.contains(offerItem.package_name)) {
            		offers.add(offerItem);
            	}
        	}
        }
		
		return offers;
	}
	
	
	/**
	 * Uses RelativeLayout params with CENTER_IN_PARENT because onCreateView adds the result to its
	 * RelativeLayout root; returns null when activity is null.
	 */
	public static View getEmptyView(final Activity activity) {
		View r = null;
		
		if (activity != null) {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			
			LinearLayout mainLayout = new LinearLayout(activity);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mainLayout.setLayoutParams(layoutParams);
			
			TextView textView = new TextView(activity);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setLayoutParams(textParams);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textView.setTextColor(Color.parseColor("#333333"));
			textView.setText("Sorry, but we don't have any\noffers for you right now.");
			mainLayout.addView(textView);
	
			TextView desc_textView = new TextView(activity);
			LinearLayout.LayoutParams desc_textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			desc_textView.setGravity(Gravity.CENTER_HORIZONTAL);
			desc_textParams.setMargins(0, Utils.dpToPx(20, metrics), 0, 0);
			desc_textView.setLayoutParams(desc_textParams);
			desc_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			desc_textView.setTextColor(Color.parseColor("#333333"));
			desc_textView.setText("Our offers are always updating.\nRefresh this list or come back later!");
			mainLayout.addView(desc_textView);
	
			ImageView refreshImageView = new ImageView(activity);
			// Sizes go through Utils.dpToPx with the activity's display metrics, so the 200 by 70
			// image box scales with screen density.
			LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(Utils.dpToPx(200, metrics), Utils.dpToPx(70, metrics));
			refreshParams.gravity = Gravity.CENTER_HORIZONTAL;
			refreshParams.setMargins(0, Utils.dpToPx(40, metrics), 0, Utils.dpToPx(20, metrics));
			refreshImageView.setLayoutParams(refreshParams);
			refreshImageView.setImageBitmap(ImageManager.getRefreshBitmap());
			refreshImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Refresh only works when the host activity is a BMOfferWall; under any other
					// activity the tap does nothing.
					if (activity instanceof BMOfferWall) {
						((BMOfferWall)activity).updateOffers();
					}
				}
			});
			refreshImageView.setOnTouchListener(Utils.touchListener);
			mainLayout.addView(refreshImageView);
			
			r = mainLayout;
		}
		
		return r;
	}

	
	/**
	 * Builds the whole dialog in code: a vertical content layout and a spinner overlay placed in
	 * one RelativeLayout. The overlay's alignment rules need the content layout's id, which is why
	 * that id is set first. The dialog is created and shown before the close icon gets its
	 * listener.
	 */
	private void showDialog(final OffersResult.OfferItem offerItem) {
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		
		final Activity activity = getActivity();
		
		if (activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog));
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			
			LinearLayout content_layout = new LinearLayout(activity);
			// Needed because spinerLayout aligns all four of its edges to this id.
			content_layout.setId(ViewIdManager.getNewId());
			content_layout.setOrientation(LinearLayout.VERTICAL);
			content_layout.setPadding(Utils.dpToPx(15, metrics), 0, Utils.dpToPx(15, metrics), 0);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			content_layout.setLayoutParams(layoutParams);
			
			ImageView icon_close = new ImageView(activity);
			icon_close.setPadding(Utils.dpToPx(10, metrics), Utils.dpToPx(10, metrics), 0, Utils.dpToPx(10, metrics));
			icon_close.setImageBitmap(ImageManager.getCloseImageBitmap());
			LinearLayout.LayoutParams ico_close_params = new LinearLayout.LayoutParams(Utils.dpToPx(35, metrics), Utils.dpToPx(35, metrics));
			// The negative right margin pulls the close icon 5dp toward the dialog edge.
			ico_close_params.setMargins(0, Utils.dpToPx(5, metrics), Utils.dpToPx(-5, metrics), 0);
			ico_close_params.gravity = Gravity.RIGHT;
			icon_close.setLayoutParams(ico_close_params);
			content_layout.addView(icon_close);
			
			LinearLayout header_layout = new LinearLayout(activity);
			header_layout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams header_layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The -25dp top margin pulls the header up beside the close icon row, so the icon and
			// the header share vertical space.
			header_layout_params.setMargins(0, Utils.dpToPx(-25, metrics), 0, 0);
			header_layout.setLayoutParams(header_layout_params);
			header_layout.setGravity(Gravity.CENTER_VERTICAL);
			
			ImageView icon_app = new ImageView(activity);
			icon_app.setImageBitmap(offerItem.loadedIcon);
			icon_app.setId(ViewIdManager.getNewId());
			LinearLayout.LayoutParams app_icon_params = new LinearLayout.LayoutParams(Utils.dpToPx(60, metrics), Utils.dpToPx(60, metrics));
			icon_app.setLayoutParams(app_icon_params);
			header_layout.addView(icon_app);
			
			LinearLayout text_layout = new LinearLayout(activity);
			text_layout.setOrientation(LinearLayout.VERTICAL);
			text_layout.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams text_layout_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			text_layout.setLayoutParams(text_layout_params);
			
			TextView offer_title = new TextView(activity);
			offer_title.setId(ViewIdManager.getNewId());
			offer_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			offer_title.setTextColor(Color.parseColor("#1a1a1a"));
			offer_title.setMaxLines(2);
			offer_title.setText(offerItem.title);
			offer_title.setTypeface(null, Typeface.BOLD);
			LinearLayout.LayoutParams offer_title_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			offer_title_params.setMargins(Utils.dpToPx(10, metrics), 0, 0, 0);
			offer_title.setLayoutParams(offer_title_params);
			text_layout.addView(offer_title);
			
			TextView dev_name = new TextView(activity);
			dev_name.setId(ViewIdManager.getNewId());
			dev_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			dev_name.setTextColor(Color.parseColor("#1a1a1a"));
			dev_name.setText(offerItem.developer_name);
			LinearLayout.LayoutParams dev_name_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			dev_name_params.setMargins(Utils.dpToPx(10, metrics), 0, 0, 0);
			dev_name.setLayoutParams(dev_name_params);
			text_layout.addView(dev_name);
			
			header_layout.addView(text_layout);
			
			content_layout.addView(header_layout);
			
			View line_box = new View(activity);
			LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(1, metrics));			
			line_box.setLayoutParams(lpView);			
			// Margins are changed after setLayoutParams, but on the same params object, so they
			// still apply at layout time; the same holds for the description and the search tip.
			lpView.setMargins(0, Utils.dpToPx(10, metrics), 0, 0);			
			line_box.setBackgroundColor(Color.parseColor("#848484"));			
			content_layout.addView(line_box);
			
			TextView type_offer_title = new TextView(activity);
			type_offer_title.setId(ViewIdManager.getNewId());
			type_offer_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			type_offer_title.setTextColor(Color.parseColor("#1a1a1a"));
			type_offer_title.setText(offerItem.task_title);
			type_offer_title.setTypeface(null, Typeface.BOLD);
			LinearLayout.LayoutParams type_offer_title_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			type_offer_title_params.setMargins(0, Utils.dpToPx(15, metrics), 0, 0);
			type_offer_title.setLayoutParams(type_offer_title_params);
			content_layout.addView(type_offer_title);
			
			TextView type_offer_desc = new TextView(activity);
			type_offer_desc.setId(ViewIdManager.getNewId());
			type_offer_desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			type_offer_desc.setTextColor(Color.parseColor("#4d4d4d"));
			// Html.fromHtml passes the renamed list tags to MyTagHandler, which writes the bullets
			// and numbers.
			String text_value = replaceTags(offerItem.task_description);
			type_offer_desc.setText(Html.fromHtml(text_value, null, new MyTagHandler()));
			// Adds 2 pixels to each line and multiplies line height by 1.3.
			type_offer_desc.setLineSpacing(2, 1.3f);
			LinearLayout.LayoutParams type_offer_desc_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			type_offer_desc.setLayoutParams(type_offer_desc_params);
			type_offer_desc_params.setMargins(0, Utils.dpToPx(5, metrics), 0, 0);
			content_layout.addView(type_offer_desc);
			
			// The keyword row is built only for codes 2 and 21, the same check used by the earn
			// button and the search tip.
			if (offerItem.type == OffersTypes.KEYWORD_INSTALL.type() || offerItem.type == OffersTypes.IMPORTED_KEYWORD.type()) {
				RelativeLayout keywords_layout = new RelativeLayout(activity);
				keywords_layout.setId(ViewIdManager.getNewId());
				keywords_layout.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams keywords_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				keywords_params.setMargins(0, Utils.dpToPx(15, metrics), 0, 0);
				keywords_layout.setLayoutParams(keywords_params);
				
				TextView keywords_label = new TextView(activity);
				keywords_label.setId(ViewIdManager.getNewId());
				keywords_label.setText("Keyword:");
				keywords_label.setTextColor(Color.parseColor("#4d4d4d"));
				RelativeLayout.LayoutParams keywords_label_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				keywords_label_params.addRule(RelativeLayout.CENTER_VERTICAL);
				keywords_label.setLayoutParams(keywords_label_params);
				keywords_layout.addView(keywords_label);
				
				Button btn_copy = new Button(activity);
				btn_copy.setId(ViewIdManager.getNewId());
				btn_copy.setText("Copy");
				btn_copy.setTextColor(Color.parseColor("#FFFFFF"));
				RelativeLayout.LayoutParams btn_copy_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				btn_copy_params.addRule(RelativeLayout.CENTER_VERTICAL);
				btn_copy_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btn_copy.setLayoutParams(btn_copy_params);
				btn_copy.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
						// The keyword is used as both the clip label and the copied text.
						ClipData clip = ClipData.newPlainText(offerItem.key_word, offerItem.key_word);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(activity, "Copied: " + offerItem.key_word, Toast.LENGTH_SHORT).show();
					}
				});
				btn_copy.setOnTouchListener(Utils.touchListener);
				
				// setBackground needs API 16; older devices get the same drawable through
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					btn_copy.setBackground(getCopyBackground(getResources()));
				} else {
					btn_copy.setBackgroundDrawable(getCopyBackground(getResources()));
				}
				keywords_layout.addView(btn_copy);
				
				TextView keyword_text = new TextView(activity);
				keyword_text.setId(ViewIdManager.getNewId());
				keyword_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				keyword_text.setText(offerItem.key_word);
				keyword_text.setMinHeight(Utils.dpToPx(40, metrics));
				keyword_text.setTextColor(Color.parseColor("#1a1a1a"));
				keyword_text.setTypeface(null, Typeface.BOLD);
				RelativeLayout.LayoutParams keyword_text_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				keyword_text_params.setMargins(Utils.dpToPx(5, metrics), 0, Utils.dpToPx(5, metrics), 0);
				// Places the keyword text between the label and the copy button, which is why both
				// of those got ids before these rules were added.
				keyword_text_params.addRule(RelativeLayout.RIGHT_OF, keywords_label.getId());
				keyword_text_params.addRule(RelativeLayout.LEFT_OF, btn_copy.getId());
				keyword_text_params.addRule(RelativeLayout.CENTER_VERTICAL);
				keyword_text.setGravity(Gravity.CENTER);
				keyword_text.setLayoutParams(keyword_text_params);
				keywords_layout.addView(keyword_text);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					keyword_text.setBackground(getKeywordsBackground(getResources()));					
				} else {
					keyword_text.setBackgroundDrawable(getKeywordsBackground(getResources()));
				}
				
				keyword_text.setPadding(Utils.dpToPx(5, metrics), Utils.dpToPx(2, metrics), Utils.dpToPx(5, metrics), Utils.dpToPx(2, metrics));
				content_layout.addView(keywords_layout);
			}
			
			// Overlay stretched over content_layout by the four ALIGN rules; it is hidden until
			// KeywordNotifier shows it, and being clickable it takes the touches meant for the
			// content below while visible.
			final LinearLayout spinerLayout = new LinearLayout(activity);
			RelativeLayout.LayoutParams spiner_layout_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			spiner_layout_params.addRule(RelativeLayout.ALIGN_LEFT, content_layout.getId());
			spiner_layout_params.addRule(RelativeLayout.ALIGN_RIGHT, content_layout.getId());
			spiner_layout_params.addRule(RelativeLayout.ALIGN_TOP, content_layout.getId());
			spiner_layout_params.addRule(RelativeLayout.ALIGN_BOTTOM, content_layout.getId());
			spinerLayout.setLayoutParams(spiner_layout_params);
			spinerLayout.setGravity(Gravity.CENTER);
			spinerLayout.setBackgroundColor(Color.parseColor("#a1000000"));
			spinerLayout.setClickable(true);
			
			ProgressBar progressBar = new ProgressBar(activity);
			LinearLayout.LayoutParams spiner_params = new LinearLayout.LayoutParams(Utils.dpToPx(80, metrics), Utils.dpToPx(80, metrics));
			progressBar.setLayoutParams(spiner_params);
			spinerLayout.setVisibility(View.GONE);
			// Tints the spinner's indeterminate drawable with the source-in mode so only its own
			// pixels take the colour.
			progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff9100"), PorterDuff.Mode.SRC_IN);
			spinerLayout.addView(progressBar);
			
			
			TextView btn_earn_coins = new TextView(activity);
			btn_earn_coins.setId(ViewIdManager.getNewId());
			btn_earn_coins.setGravity(Gravity.CENTER);
			// Reads the currency from BMOfferWall.offersResult without a null check.
			btn_earn_coins.setText("Earn " + offerItem.price + " " + BMOfferWall.offersResult.currency);
			btn_earn_coins.setTextColor(Color.parseColor("#FFFFFF"));
			btn_earn_coins.setTypeface(null, Typeface.BOLD);
			btn_earn_coins.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams(Utils.dpToPx(200, metrics), Utils.dpToPx(50, metrics));
			btn_params.setMargins(Utils.dpToPx(30, metrics), Utils.dpToPx(20, metrics), Utils.dpToPx(30, metrics), Utils.dpToPx(20, metrics));
			btn_params.gravity = Gravity.CENTER_HORIZONTAL;
			btn_earn_coins.setLayoutParams(btn_params);
			btn_earn_coins.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Keyword offers keep the dialog open with the spinner until the POST ends;
					// every other offer closes the dialog and opens the URL at once.
					if (offerItem.type == OffersTypes.KEYWORD_INSTALL.type() || offerItem.type == OffersTypes.IMPORTED_KEYWORD.type()) {
						new KeywordNotifier(activity, spinerLayout, offerItem.url).execute();
					} else {
						if (alert != null && alert.isShowing()) {
							alert.dismiss();
						}
						
						Uri uri = Uri.parse(offerItem.url);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						
						startActivity(intent);
					}
					
					// imported offers are verified later by checking whether the app got installed
					if (offerItem.type == OffersTypes.IMPORTED_INSTALL.type() || offerItem.type == OffersTypes.IMPORTED_KEYWORD.type()) {
						// Runs after the URL or notifier has been started, so an IMPORTED_KEYWORD
						// task is stored and the alarm set even if the later POST fails.
						new DBHelper(activity).addTask(new InstallAppTask(offerItem.package_name, System.currentTimeMillis()));
						TaskCheckReceiver.setAlarm(activity, CHECK_DELAY);
					}
				}
			});
			
			btn_earn_coins.setOnTouchListener(Utils.touchListener);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				btn_earn_coins.setBackground(new BitmapDrawable(getResources(), ImageManager.getButtonCreditBitmap()));
			} else {
				btn_earn_coins.setBackgroundDrawable(new BitmapDrawable(getResources(), ImageManager.getButtonCreditBitmap()));
			}
			
			btn_earn_coins.setPadding(0, Utils.dpToPx(10, metrics), 0, Utils.dpToPx(10, metrics));
			content_layout.addView(btn_earn_coins);
			
			if (offerItem.type == OffersTypes.KEYWORD_INSTALL.type() || offerItem.type == OffersTypes.IMPORTED_KEYWORD.type()) {
				TextView search_tip = new TextView(activity);
				search_tip.setId(ViewIdManager.getNewId());
				search_tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				search_tip.setTextColor(Color.parseColor("#808080"));
				search_tip.setText(Html.fromHtml("* Search Offer requires you to manually find the promoted app in Google Play without direct link. If you copy the keyword above and use it for the Google Play search, you will find <b>" + offerItem.title + "</b> within the first 200 search results!"));
				LinearLayout.LayoutParams lpSearch_tip = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				search_tip.setLayoutParams(lpSearch_tip);
				lpSearch_tip.setMargins(0, 0, 0, Utils.dpToPx(15, metrics));
				
				content_layout.addView(search_tip);
			}
			
			RelativeLayout dialogLayout = new RelativeLayout(activity);
			RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			dialogLayout.setLayoutParams(relativeLayoutParams);
			dialogLayout.addView(content_layout);
			dialogLayout.addView(spinerLayout);
			
			builder.setView(dialogLayout);
			// Back and outside touches cannot close the dialog; it closes only through the close
			// icon, the earn button on non-keyword offers, or a successful KeywordNotifier.
			builder.setCancelable(false);
			
			alert = builder.create();
			alert.show();
			
			icon_close.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dismisses whatever dialog the field holds when tapped.
					alert.dismiss();
				}
			});
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private Drawable getCopyBackground(Resources resources) {
		// A 5dp radius converted to pixels; the eight values are the x and y radii of the four
		// corners.
		float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
		float[] r = new float[]{value, value, value, value, value, value, value, value};

		int color_t = Color.parseColor("#989898");
		int color_b = Color.parseColor("#6Fb5f1");
		
		RoundRectShape roundRectShape_t = new RoundRectShape(r, null, null);
		ShapeDrawable shapeDrawable_t = new ShapeDrawable(roundRectShape_t);
		shapeDrawable_t.getPaint().setColor(color_t);
		
		RoundRectShape roundRectShape_b = new RoundRectShape(r, null, null);
		ShapeDrawable shapeDrawable_b = new ShapeDrawable(roundRectShape_b);
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_b, Color.parseColor("#5D90D1"), Color.parseColor("#5D90D1")});
		gradientDrawable.setCornerRadii(r);
		shapeDrawable_b.getPaint().setColor(color_b);
		
		// The grey shape fills the whole bounds and the gradient sits on top inset 2dp from the
		// bottom, so a 2dp grey strip shows under the blue face.
		Drawable[] drawArray = new Drawable[]{shapeDrawable_t, gradientDrawable};
		LayerDrawable layerDrawable = new LayerDrawable(drawArray);
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
		layerDrawable.setLayerInset(0, 0, 0, 0, 0);
		layerDrawable.setLayerInset(1, 0, 0, 0, px);

		return layerDrawable;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private Drawable getKeywordsBackground(Resources resources) {
		float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
		float[] r = new float[]{value, value, value, value, value, value, value, value};

		// Built the same way as the copy background, but both layers share one colour, so the 2dp
		// bottom inset leaves no visible edge.
		int color_t = Color.parseColor("#DBD7DB");
		int color_b = Color.parseColor("#DBD7DB");
		
		RoundRectShape roundRectShape_t = new RoundRectShape(r, null, null);
		ShapeDrawable shapeDrawable_t = new ShapeDrawable(roundRectShape_t);
		shapeDrawable_t.getPaint().setColor(color_t);
		
		RoundRectShape roundRectShape_b = new RoundRectShape(r, null, null);
		ShapeDrawable shapeDrawable_b = new ShapeDrawable(roundRectShape_b);
		shapeDrawable_b.getPaint().setColor(color_b);
		
		Drawable[] drawArray = new Drawable[]{shapeDrawable_t, shapeDrawable_b};
		LayerDrawable layerDrawable = new LayerDrawable(drawArray);
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
		layerDrawable.setLayerInset(0, 0, 0, 0, 0);
		layerDrawable.setLayerInset(1, 0, 0, 0, px);

		return layerDrawable;
	}
	
	
	// Renders list items as bullets or numbers; handleTag is called for both opening and closing tags
	public class MyTagHandler implements TagHandler {
		/**
		 * first flips on each list-item call, needNewLine turns true after the first marker is
		 * written, parent holds the last list tag seen, and index numbers ordered items. index is
		 * never reset, but showDialog makes a new handler for each description.
		 */
		boolean first = true;
		boolean needNewLine = false;
		String parent = null;
		int index = 1;
		
		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			
			// Set on both opening and closing tags, so the most recent list tag decides the style
			// of the items that follow.
			if (tag.equals("ulu")) {
				parent = "ulu";
			} else if (tag.equals("ol")) {
				parent = "ol";
			}
		
			// Each item produces an opening and a closing call; the first flag writes the marker
			// on the first call and resets on the second. Example: an unordered list of a, b, c
			// renders as "• a", then "\n\t• b", then "\n\t• c"; an ordered one as "\t1. a\n\t2.
			// b".
			if (tag.equals("liu")) {
				
				if (parent.equals("ulu")) {
					if (first) {
						if (needNewLine == false) {
							needNewLine = true;
							output.append("\u2022 ");
						} else {
							output.append("\n\t\u2022 ");
						}
						first = false;
					} else {
						first = true;
					}
				} else {
					if (first) {
						if (needNewLine == false) {
							needNewLine = true;
							output.append("\t" + index + ". ");
						} else {
							output.append("\n\t" + index + ". ");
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
	
	// Renames list tags so that Html.fromHtml hands them to MyTagHandler
	public static String replaceTags(String input) {
		// Renames only exact lowercase tags without attributes; example "<ul><li>x</li></ul>"
		// becomes "<ulu><liu>x</liu></ulu>". ol is left as it is and caught by name in
		// MyTagHandler. input must not be null.
		return input.replaceAll("<(/?)(ul|li)>", "<$1$2u>");
	}
	
	
	/**
	 * Shows the spinner before the request, sends a POST to the offer URL on a background thread,
	 * and hides the spinner afterwards; success means only that the server answered HTTP 200.
	 */
	class KeywordNotifier extends AsyncTask<Void, Void, Boolean> {
		private Activity activity;
		private View spinerLayout;
		private String url;
		
		public KeywordNotifier(Activity activity, View spinerLayout, String url) {
			this.activity = activity;
			this.spinerLayout = spinerLayout;
			this.url = url;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (spinerLayout != null) {
				spinerLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String answer = null;
			boolean result = false;
			HttpURLConnection con = null;
			
			try {
				URL urlObject = new URL(url);
	        	con = (HttpURLConnection) urlObject.openConnection();
	
        		// Ten seconds to read and fifteen to connect.
        		con.setReadTimeout(10000);
        		con.setConnectTimeout(15000);
    			con.setRequestMethod("POST");
	        	
	        	if (MyOffersManager.isDebug()) {
	        		Log.e(MyOffersManager.TAG, url);
	        	}
	        	
		        con.setDoInput(true);
		    	con.setDoOutput(true);
		
		    	String line = "";
	    		StringBuilder builder = new StringBuilder();
	    		
	    		// getResponseCode sends the request; the body is read only so it can be logged.
	    		if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    		result = true;
	    			
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					
		    		while ((line = br.readLine()) != null) {
		    			builder.append(line);
		    		}
					br.close();
					
					answer = builder.toString();
	    		} else {
	    			// an error answer may come without a body
	    			if (con.getErrorStream() != null) {
	    				BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
	    				
	    				while ((line = br.readLine()) != null) {
	    					builder.append(line);
	    				}
	    				br.close();
	    			}
		    		
		    		// Logs the failure code and any error body; result stays false, so
		    		// onPostExecute shows the retry toast.
		    		Log.e(MyOffersManager.TAG, "code: " + con.getResponseCode() + ", data: " + builder.toString());
	    		}
	    		
		    	con.connect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, closing the connection in every case.
				if (con != null) {
					con.disconnect();
				}
			}
			
			if (MyOffersManager.isDebug()) {
				Log.d(MyOffersManager.TAG, url + " answer: " + answer);
			}
			
			return result;
		}
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (spinerLayout != null) {
				spinerLayout.setVisibility(View.GONE);
			}
			
			// On success the dialog is closed and the launcher intent of the com.android.vending
			// package is started; if that package has no launch intent, i is null and nothing
			// opens.
			if (result) {
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}

				PackageManager manager = activity.getPackageManager();
				try {
					Intent i = manager.getLaunchIntentForPackage("com.android.vending");
					if (i != null) {
						// NEW_TASK lets the activity start in its own task, and CLEAR_TOP brings
						// an existing instance forward instead of stacking another one.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						activity.startActivity(i);
					}
				} catch (Exception e) {
				}
			} else {
				Toast.makeText(activity, "Check the Connection and Try Again", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Each constant carries the numeric code used in OfferItem.type; the codes are not contiguous.
	 */
	public enum OffersTypes{
		NONE(0), APP_INSTALL(1), KEYWORD_INSTALL(2), CUSTOM_INSTALL(3), VIDEO_OFFER(4), OUT_OFFERWALL(10), IMPORTED_INSTALL(20), IMPORTED_KEYWORD(21);
		
		private final int type;
		OffersTypes(int type) {
			this.type = type;
		}
		
		
		/**
		 * Linear search over the constants; a code with no match, for example 5, returns NONE
		 * instead of null.
		 */
		public static OffersTypes get(int type) {
			OffersTypes ret = NONE;
			
			for (OffersTypes i : OffersTypes.values()) {
				if (type == i.type) {
					ret = i;
					break;
				}
			}

			return ret;
		}
		
		int type() {
			return type;
		}
		
		/**
		 * Fragment type 1 accepts codes 1, 2, 3, 10, 20 and 21; type 2 accepts only code 4. Every
		 * other fragment type, and NONE, never fits. Example: an OUT_OFFERWALL offer (10) shows
		 * only in a type-1 fragment.
		 */
		boolean isFitToFragment(int fragmentType) {
			return (fragmentType == 1 && (type == APP_INSTALL.type() || type == KEYWORD_INSTALL.type() || type == CUSTOM_INSTALL.type() || type == IMPORTED_INSTALL.type() || type == OUT_OFFERWALL.type() || type == IMPORTED_KEYWORD.type()) || fragmentType == 2 && type == VIDEO_OFFER.type());
		}
	}
}
