/*
 * Builds the offer wall screen in code: a row of two tab labels, a frame holding two
 * OffersFragment instances with "type" 1 and 2, and a text line at the bottom. Both fragments stay
 * added while only one is shown. Each time the activity is created it starts an OffersLoader. The
 * loader broadcasts ACTION_HIDE_OFFERS locally, sends the OFFERWALL request off the main thread
 * and parses the answer with Gson. It then stores the result in the static offersResult, fills in
 * the tab titles and bottom text, and broadcasts ACTION_UPDATE_OFFERS. The two statics are shared
 * with the fragments and outlive this activity.
 */
package com.my.offers.sdk;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.my.offers.sdk.Models.OffersResult;
import com.my.offers.sdk.Utils.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The offer wall: a type 1 and a type 2 OffersFragment, one shown at a time under two tabs, with
 * the bottom text below. Both fragments list the answer of the last /get-offers request.
 */
public class BMOfferWall extends FragmentActivity {

	/**
	 * Only a successful load replaces this, so after a failure it keeps the previous answer, or
	 * null if none has loaded yet.
	 */
	public static OffersResult offersResult;
	// package names hidden with the hide dialog; the fragments leave them out
	public static Set<String> hidedApps = new HashSet<String>();

	/**
	 * The labels and the bottom text stay empty until a load succeeds, because only onPostExecute
	 * sets their text.
	 */
	private TextView allTab;
	private TextView extraTab;
	private TextView bottomText;
	private OffersFragment allFragment;
	private OffersFragment extraFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Nothing is restored: the fragments below are made anew each time.
		super.onCreate(null);
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout tabsLayout = new LinearLayout(this);
		tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
		allTab = addTab(tabsLayout, true, metrics);
		extraTab = addTab(tabsLayout, false, metrics);
		mainLayout.addView(tabsLayout);

		FrameLayout fragmentsLayout = new FrameLayout(this);
		// Fragment transactions place fragments into a container by id, and a view built in code
		// has no id until one is set.
		fragmentsLayout.setId(ViewIdManager.getNewId());
		// A height of 0 with weight 1 gives the fragment frame all the height the tabs and the
		// bottom text leave.
		mainLayout.addView(fragmentsLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		bottomText = new TextView(this);
		bottomText.setGravity(Gravity.CENTER);
		bottomText.setTextColor(Color.parseColor("#333333"));
		bottomText.setPadding(0, Utils.dpToPx(8, metrics), 0, Utils.dpToPx(8, metrics));
		mainLayout.addView(bottomText);

		setContentView(mainLayout);

		allFragment = newFragment(1);
		extraFragment = newFragment(2);
		// Both stay added, so both receive each update; the hidden one just isn't shown.
		getSupportFragmentManager().beginTransaction()
				.add(fragmentsLayout.getId(), allFragment)
				.add(fragmentsLayout.getId(), extraFragment)
				.commit();
		// This needs both fragment fields to be set, and it runs after the add commit so that its
		// show and hide apply to fragments already added; the first tab starts selected.
		selectTab(true);

		updateOffers();
	}

	private OffersFragment newFragment(int type) {
		OffersFragment fragment = new OffersFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Both labels get zero width and weight 1, so they split the row evenly; the click listener
	 * captures which tab this label is.
	 */
	private TextView addTab(LinearLayout tabsLayout, final boolean all, DisplayMetrics metrics) {
		TextView tab = new TextView(this);
		tab.setGravity(Gravity.CENTER);
		tab.setPadding(0, Utils.dpToPx(12, metrics), 0, Utils.dpToPx(12, metrics));
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(all);
			}
		});
		tabsLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return tab;
	}

	/**
	 * Shows one fragment and hides the other in a single transaction, which commits
	 * asynchronously. It then gives the chosen tab the #FF6E05 background with white text, and the
	 * other tab #DDDDDD with #333333 text.
	 */
	private void selectTab(boolean all) {
		getSupportFragmentManager().beginTransaction()
				.show(all ? allFragment : extraFragment)
				.hide(all ? extraFragment : allFragment)
				.commit();
		allTab.setBackgroundColor(Color.parseColor(all ? "#FF6E05" : "#DDDDDD"));
		allTab.setTextColor(all ? Color.WHITE : Color.parseColor("#333333"));
		extraTab.setBackgroundColor(Color.parseColor(all ? "#DDDDDD" : "#FF6E05"));
		extraTab.setTextColor(all ? Color.parseColor("#333333") : Color.WHITE);
	}

	public void updateOffers() {
		// Each call starts a fresh loader on the thread pool; overlapping loads are not merged, so
		// the one that finishes last sets the screen.
		new OffersLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class OffersLoader extends AsyncTask<Void, Void, OffersResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LocalBroadcastManager.getInstance(BMOfferWall.this).sendBroadcast(new Intent(OffersFragment.ACTION_HIDE_OFFERS));
		}

		@Override
		protected OffersResult doInBackground(Void... params) {
			BaseModel request = new BaseModel(BaseModel.RequestType.OFFERWALL, (Map<String, String>) null);
			try {
				// A failed send, a null body and any exception, Gson parse errors included, all
				// end as null.
				if (request.trySend(BMOfferWall.this) && request.response != null) {
					return new Gson().fromJson(request.response, OffersResult.class);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(OffersResult result) {
			super.onPostExecute(result);
			// On null only the toast appears: offersResult, the titles and the fragments keep what
			// they had, and no update is broadcast.
			if (result == null) {
				Toast.makeText(BMOfferWall.this, "Check the Connection and Try Again", Toast.LENGTH_SHORT).show();
				return;
			}
			offersResult = result;
			// The wall test expects this value to be found in preferences afterwards.
			MyOffersManagerBase.setCallbackType(result.callback);
			allTab.setText(result.all_task_title);
			extraTab.setText(result.extra_task_title);
			bottomText.setText(result.bottom_text);
			// Sent last, after offersResult is set, so that receivers read the new answer.
			LocalBroadcastManager.getInstance(BMOfferWall.this).sendBroadcast(new Intent(OffersFragment.ACTION_UPDATE_OFFERS));
		}
	}
}
