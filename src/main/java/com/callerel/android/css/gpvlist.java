/*
 * Shows, page by page, the rows a server returns for one member (the "MEMBER" intent extra),
 * optionally limited to one generation level, and caches each row in a local SQLite table keyed by
 * its list position. onResume asks for the total through getHTTPCount, sizes the adapter, then
 * runs an idle-scroll pass; each idle pass grows the list by 10 when its end is reached, fetches
 * blocks of 10 rows into the cache and fills placeholder items from the cache or by single-row
 * requests. mCount is the shared state: slot 0 holds the total, slot 1 the number of rows the
 * adapter shows, and slot 2 a flag that lets getView send single-row requests only while positive.
 * The list stored as the "mCount" intent extra marks that the count has been loaded, which stops
 * onCreate and onResume from clearing the cache. A cached row is used only while under 30 minutes
 * old and stamped with the current member.
 */
package com.callerel.android.css;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class gpvlist extends ListActivity implements OnScrollListener{
	
	/**
	 * True during touch scroll or fling; getView then shows only fresh cached rows or placeholders
	 * and sends no requests.
	 */
	private boolean mBusy = false;
	private TextView mStatus;
	/**
	 * Kept as a field so the filter dialog's Ok handler can read the chosen generation.
	 */
	private NumberPicker genPicker;
	private SlowAdapter mAdapter;
	private MemberssDataSource datasource;
	/**
	 * Seeded with -1 in onCreate. With 25 rows on the server, a fresh count gives [25, 10, -1],
	 * the third dialog in onResume makes it [25, 10, 1], and reaching the end twice gives [25, 20,
	 * 1] then [25, 25, 1].
	 */
	private ArrayList<Integer> mCount = new ArrayList<Integer>();
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	static final private int DIALOG_FILTER = 0;
	
	/** What a count request hands its total to, on the main thread. */
	private interface Count {
		void counted(int mlength);
	}

	/**
	 * Asks the server for the total row count of the current member and generation, and hands it
	 * to then. It hands on 0 if the response is empty or if any step throws; a throw also shows the
	 * connection error.
	 */
	private void getHTTPCount(final Count then){
			Map<String,String> http_headers = new HashMap<String,String>();
			Map<String,String> http_form = new HashMap<String,String>();
			// The count field makes the endpoint answer with a total instead of rows; generation 0
			// means no filter, so gene is sent only when one is set.
			http_form.put("count", String.valueOf(1));
			http_form.put("member", getIntent().getStringExtra("MEMBER"));
			if(getIntent().getIntExtra("mGeneration", 0) != 0) http_form.put("gene", String.valueOf(getIntent().getIntExtra("mGeneration", 0)));
			ArrayList<String> COOKIES = getIntent().getStringArrayListExtra("COOKIES");
			// Cookies handed in by the starting activity are loaded for the service domain before
			// each request.
			https.initCookie(COOKIES,getString(R.string.domain__css));
			https.postForm(getString(R.string.app_url)+"/gpv_infr.php",http_headers,http_form,new https.Answer(){
			@Override
			public void on(Future<String> answer){
		int mlength = 0;
		try{
			String https_response = answer.get();
			// A response holding both LOGOUT and true ends the session: the caller gets RESULT_OK
			// with a message and this activity finishes, while then still receives 0.
			if(https_response.contains("LOGOUT") && https_response.contains("true")){
				Intent intent = new Intent();
				intent.putExtra("msg", "The connection is timeout...\nForce Logout...");
				setResult(RESULT_OK,intent);
				finish();
			}else{
				if(https_response.compareTo("") != 0){
					JSONObject jsonMember = new JSONObject(https_response);
					mlength = jsonMember.getInt("count");
					TextView gpvlist_run_date = (TextView) findViewById(R.id.gpvlist_asofdate);
					gpvlist_run_date.setText("As of Date : " + jsonMember.getString("asofdate"));
					// Stored in the intent so a later onResume can restore the date without asking
					// the server again.
					getIntent().putExtra("ASOFDATE", jsonMember.getString("asofdate"));
				}
			}
			if(mlength == 0){
				mStatus.setText("No Data In Generation Level " + getIntent().getIntExtra("mGeneration", 0));
			}
		}catch(Exception e){
			mStatus.setText(getString(R.string.err_conn));
		}
		then.counted(mlength);
			}});
	}
	
	/**
	 * Decides whether the row just read by getMemberss may be shown from the cache. It relies on
	 * ROW_COUNT from that same read, so a miss gives false without touching memberss. A hit is
	 * kept only if stamped under 30 minutes ago and for the current member; otherwise it is
	 * deleted so a later fetch can insert that position again. A date that fails to parse also
	 * gives false.
	 */
	private boolean getDataStatusOK(Memberss memberss,long row){
		boolean updated = false;
		
		try{
			if(datasource.ROW_COUNT != 0){
				SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The stamp comes from addMemberss in this same format. A row stamped 10:00:00
				// stays fresh until 10:30:00, as 60 * 30 * 1000 = 1,800,000 ms.
				long rec_time30m = mSDF.parse(memberss.getUPDATED()).getTime() + (60 * 30 * 1000);
				long now = new Date().getTime();
				if(rec_time30m > now){
					if(memberss.getSP_CODE().compareTo(getIntent().getStringExtra("MEMBER")) == 0){
						updated = true;
					}else{
						datasource.deleteMemberss(memberss);
					}
				}else{
					datasource.deleteMemberss(memberss);
				}
			}
		}catch(Exception e){
		}
		
		return updated;
	}
	
	/**
	 * Placeholder look: only the first line shows, with "Loading..." in the generation field; the
	 * other two lines go invisible but keep their space.
	 */
	private void show_gpvitem_list_load(LinearLayout gpvlist_item){
		LinearLayout row1 = (LinearLayout) gpvlist_item.findViewById(R.id.gpvitem_list_row1);
		LinearLayout row2 = (LinearLayout) gpvlist_item.findViewById(R.id.gpvitem_list_row2);
		LinearLayout row3 = (LinearLayout) gpvlist_item.findViewById(R.id.gpvitem_list_row3);
		row3.setVisibility(LinearLayout.INVISIBLE);
		row2.setVisibility(LinearLayout.INVISIBLE);
		row1.setVisibility(LinearLayout.VISIBLE);
		
		TextView txt_gen = (TextView) gpvlist_item.findViewById(R.id.txt_gen);
		txt_gen.setText("Loading...");
	}
	
	/**
	 * Fills the item from a cached row.
	 */
	private void show_gpvitem_list_data_local(LinearLayout gpvlist_item, Memberss memberss){
		LinearLayout row3 = (LinearLayout) gpvlist_item.findViewById(R.id.gpvitem_list_row3);
		LinearLayout row2 = (LinearLayout) gpvlist_item.findViewById(R.id.gpvitem_list_row2);
		LinearLayout row1 = (LinearLayout) gpvlist_item.findViewById(R.id.gpvitem_list_row1);
		row3.setVisibility(LinearLayout.VISIBLE);
		row2.setVisibility(LinearLayout.VISIBLE);
		row1.setVisibility(LinearLayout.VISIBLE);
		
		TextView txt_gen = (TextView) gpvlist_item.findViewById(R.id.txt_gen);
		txt_gen.setText("Gen : " + memberss.getGEN());
		TextView txt_memcode = (TextView) gpvlist_item.findViewById(R.id.txt_memcode);
		txt_memcode.setText("Member : " + memberss.getCODE());
		TextView txt_name = (TextView) gpvlist_item.findViewById(R.id.txt_name);
		txt_name.setText(" - " + memberss.getNAME());
		TextView txt_ppv = (TextView) gpvlist_item.findViewById(R.id.txt_ppv);
		txt_ppv.setText("PERN. PV : " + memberss.getPERN_PPV());
		TextView txt_gpv = (TextView) gpvlist_item.findViewById(R.id.txt_gpv);
		txt_gpv.setText("GPV : " + memberss.getGROUP_PV());
		TextView txt_agpv = (TextView) gpvlist_item.findViewById(R.id.txt_agpv);
		txt_agpv.setText("ACCU. PV : " + memberss.getACCU_GPV());
		TextView txt_dgpv = (TextView) gpvlist_item.findViewById(R.id.txt_dgpv);
		txt_dgpv.setText("");
	}
	
	/**
	 * Fetches one row by position, fills the given item with it and caches it under that position.
	 * On any failure the item falls back to its first line with an empty generation, and the
	 * status shows the connection error.
	 */
	private void show_gpvitem_list_data_http(LinearLayout gpvlist_item,long row){
		LinearLayout row3 = (LinearLayout) gpvlist_item.findViewById(R.id.gpvitem_list_row3);
		LinearLayout row2 = (LinearLayout) gpvlist_item.findViewById(R.id.gpvitem_list_row2);
		LinearLayout row1 = (LinearLayout) gpvlist_item.findViewById(R.id.gpvitem_list_row1);
		
			Map<String,String> http_headers = new HashMap<String,String>();
			Map<String,String> http_form = new HashMap<String,String>();
			http_form.put("row", String.valueOf(row));
			http_form.put("member", getIntent().getStringExtra("MEMBER"));
			if(getIntent().getIntExtra("mGeneration", 0) != 0) http_form.put("gene", String.valueOf(getIntent().getIntExtra("mGeneration", 0)));
			ArrayList<String> COOKIES = getIntent().getStringArrayListExtra("COOKIES");
			https.initCookie(COOKIES,getString(R.string.domain__css));
			https.postForm(getString(R.string.app_url)+"/gpv_infr.php",http_headers,http_form,new https.Answer(){
			@Override
			public void on(Future<String> answer){
			// By the time the answer is in, the list may have moved on and shown another row
			// in the item.
			int shown = getListView().getPositionForView(gpvlist_item);
			if(shown != AbsListView.INVALID_POSITION && shown != row) return;
		boolean https_ok = true;
		try{
			String https_response = answer.get();
			if(https_response.contains("LOGOUT") && https_response.contains("true")){
				Intent intent = new Intent();
				intent.putExtra("msg", "The connection is timeout...\nForce Logout...");
				setResult(RESULT_OK,intent);
				finish();
			}else{
				if(https_response.compareTo("") != 0){
					JSONObject jsonMember = new JSONObject(https_response);
					TextView txt_gen = (TextView) gpvlist_item.findViewById(R.id.txt_gen);
					txt_gen.setText("Gen : " + jsonMember.getString("gen"));
					TextView txt_memcode = (TextView) gpvlist_item.findViewById(R.id.txt_memcode);
					txt_memcode.setText("Member : " + jsonMember.getString("code"));
					TextView txt_name = (TextView) gpvlist_item.findViewById(R.id.txt_name);
					txt_name.setText(" - " + jsonMember.getString("name"));
					TextView txt_ppv = (TextView) gpvlist_item.findViewById(R.id.txt_ppv);
					txt_ppv.setText("PERN. PV : " + jsonMember.getString("pern_pv"));
					TextView txt_gpv = (TextView) gpvlist_item.findViewById(R.id.txt_gpv);
					txt_gpv.setText("GPV : " + jsonMember.getString("group_pv"));
					TextView txt_agpv = (TextView) gpvlist_item.findViewById(R.id.txt_agpv);
					txt_agpv.setText("ACCU. PV : " + jsonMember.getString("accu_gpv"));
					TextView txt_dgpv = (TextView) gpvlist_item.findViewById(R.id.txt_dgpv);
					txt_dgpv.setText("");
					
					// A block fetched in the meantime may hold this position already.
					Memberss memberss = datasource.getMemberss(row);
					if(memberss != null){
						datasource.deleteMemberss(memberss);
					}
					// An insert with an _id already present would fail rather than replace, hence
					// the delete above. dgpv is stored empty and sp_code is the current member,
					// which getDataStatusOK checks on later reads.
					datasource.addMemberss(String.valueOf(row),jsonMember.getString("code"), jsonMember.getString("name"), jsonMember.getString("gen"), jsonMember.getString("pern_pv"), jsonMember.getString("group_pv"), jsonMember.getString("accu_gpv"), "", jsonMember.getString("stt"), jsonMember.getString("sponsor"), jsonMember.getString("sponsor_name"), getIntent().getStringExtra("MEMBER"));
				}
			}
		}catch(Exception e){
			https_ok = false;
		}
		
		if(https_ok){
			row3.setVisibility(LinearLayout.VISIBLE);
			row2.setVisibility(LinearLayout.VISIBLE);
			row1.setVisibility(LinearLayout.VISIBLE);
		}else{
			row3.setVisibility(LinearLayout.INVISIBLE);
			row2.setVisibility(LinearLayout.INVISIBLE);
			row1.setVisibility(LinearLayout.VISIBLE);
			TextView txt_gen = (TextView) gpvlist_item.findViewById(R.id.txt_gen);
			txt_gen.setText("");
			mStatus.setText(getString(R.string.err_conn));
		}
			}});
	}
	
	/**
	 * Fetches up to 10 rows starting at offsetrow into the cache only. Items on screen are not
	 * touched; they pick the data up on the next idle pass or getView.
	 */
	private void show_gpvitem_list_data_http(long offsetrow) {
			Map<String,String> http_headers = new HashMap<String,String>();
			Map<String,String> http_form = new HashMap<String,String>();
			http_form.put("row", String.valueOf(offsetrow));
			http_form.put("rowcount", "10");
			http_form.put("member", getIntent().getStringExtra("MEMBER"));
			if(getIntent().getIntExtra("mGeneration", 0) != 0) http_form.put("gene", String.valueOf(getIntent().getIntExtra("mGeneration", 0)));
			ArrayList<String> COOKIES = getIntent().getStringArrayListExtra("COOKIES");
			https.initCookie(COOKIES,getString(R.string.domain__css));
			https.postForm(getString(R.string.app_url)+"/gpv_infr.php",http_headers,http_form,new https.Answer(){
			@Override
			public void on(Future<String> answer){
		boolean https_ok = true;
		try{
			String https_response = answer.get();
			if(https_response.contains("LOGOUT") && https_response.contains("true")){
				Intent intent = new Intent();
				intent.putExtra("msg", "The connection is timeout...\nForce Logout...");
				setResult(RESULT_OK,intent);
				finish();
			}else{
				if(https_response.compareTo("") != 0){
					JSONArray jsonArrMember = new JSONArray(https_response);
					for(int row=0;row < jsonArrMember.length();row++){
						JSONObject jsonMember = jsonArrMember.getJSONObject(row);
						// Each element names its own position in "row", which becomes the cache
						// key; the same delete-then-insert as the single-row fetch applies.
						Memberss memberss = datasource.getMemberss(Long.valueOf(jsonMember.getString("row")));
						if(memberss != null){
							datasource.deleteMemberss(memberss);
						}
						datasource.addMemberss(jsonMember.getString("row"),jsonMember.getString("code"), jsonMember.getString("name"), jsonMember.getString("gen"), jsonMember.getString("pern_pv"), jsonMember.getString("group_pv"), jsonMember.getString("accu_gpv"), "", jsonMember.getString("stt"), jsonMember.getString("sponsor"), jsonMember.getString("sponsor_name"), getIntent().getStringExtra("MEMBER"));
					}
				}
			}
		}catch(Exception e){
			https_ok = false;
		}

		// Only a failure is reported; on success the status is left to the idle pass.
		if(!https_ok){
			mStatus.setText(getString(R.string.err_conn));
		}
			}});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gpvlist);
		mStatus = (TextView) findViewById(R.id.status);
		mStatus.setText("Loading...");
		// All three slots start at -1 (unknown), so getCount reports 0 until a count arrives.
		mCount.add(0, -1);
		mCount.add(1, -1);
		mCount.add(2, -1);
		datasource = new MemberssDataSource(this);
		datasource.open();
		
		// No stored mCount means a fresh start, so rows cached by an earlier run are dropped.
		if(getIntent().getIntegerArrayListExtra("mCount") == null){
			datasource.deleteAllss();
		}

		
		mAdapter = new SlowAdapter(this);
		setListAdapter(mAdapter);
		// Loading is driven by scroll states, so the activity listens for them.
		getListView().setOnScrollListener(this);
	}
	
	@Override
    protected void onResume() {
		// Rebuild or reopen the cache only when no object or connection exists yet.
		if(datasource == null){
			datasource = new MemberssDataSource(this);
		}
		if(datasource.database == null){
			datasource.open();
		}
    	
		if(datasource.database.isOpen()){
			if(getIntent().getIntegerArrayListExtra("mCount") == null) datasource.deleteAllss();
		}

		if(mAdapter == null){
    		mAdapter = new SlowAdapter(this);
    	}
    	if(getListAdapter() == null){
    		setListAdapter(mAdapter);
    	}

		// First load chains three progress dialogs, each doing its step in onShow and dismissing
		// itself, so the steps run strictly in order: count the rows, lay out the first page, then
		// enable requests and run an idle pass.
		if(getIntent().getIntegerArrayListExtra("mCount") == null){
			ProgressDialog mProgressDialog1 = new ProgressDialog(gpvlist.this);
			mProgressDialog1.setMessage("Loading...");
			mProgressDialog1.setCancelable(false);
			mProgressDialog1.setOnShowListener(new OnShowListener(){

				@Override
				public void onShow(DialogInterface dialogInterface) {
                    getHTTPCount(new Count(){
                    @Override
                    public void counted(int mlength){
                    // The adapter starts with at most 10 rows: a total of 25 gives 10, a total of
                    // 4 gives 4, and a total of 0 gives an empty list.
                    mCount.set(0, mlength);
                    mCount.set(1, mlength);
                    if(mCount.get(1) > 10) mCount.set(1, 10);
					dialogInterface.dismiss();
                    }});
				}});
			mProgressDialog1.setOnDismissListener(new OnDismissListener(){

				@Override
				public void onDismiss(
						DialogInterface dialogInterface) {
					ProgressDialog mProgressDialog2 = new ProgressDialog(gpvlist.this);
					mProgressDialog2.setMessage("Loading...");
					mProgressDialog2.setOnShowListener(new OnShowListener(){

						@Override
						public void onShow(
								DialogInterface dialogInterface) {
							// The request flag is still -1 here, so getView draws placeholders and
							// sends no per-item requests.
							mAdapter.notifyDataSetChanged();
							dialogInterface.dismiss();
						}});
					mProgressDialog2.setOnDismissListener(new OnDismissListener(){

						@Override
						public void onDismiss(
								DialogInterface dialogInterface) {
							ProgressDialog mProgressDialog3 = new ProgressDialog(gpvlist.this);
							mProgressDialog3.setMessage("Loading...");
							mProgressDialog3.setOnShowListener(new OnShowListener(){

								@Override
								public void onShow(
										DialogInterface dialogInterface) {
                                    // Requests are enabled only after the first page is laid out;
                                    // storing mCount in the intent marks the count as loaded for
                                    // later resumes.
                                    mCount.set(2, 1);
                                    getIntent().putIntegerArrayListExtra("mCount", mCount);
									// A direct idle pass fills the placeholders getView left while
									// the flag was -1.
									onScrollStateChanged(getListView(), OnScrollListener.SCROLL_STATE_IDLE);
									dialogInterface.dismiss();
								}});
							mProgressDialog3.setOnDismissListener(new OnDismissListener(){

								@Override
								public void onDismiss(
										DialogInterface dialogInterface) {
									Toast.makeText(gpvlist.this, R.string.txt_filter_option_toast, Toast.LENGTH_LONG).show();
								}});
							mProgressDialog3.show();
						}});
					mProgressDialog2.show();
				}});
			mProgressDialog1.show();
		}else{
			// Returning with a stored count: the as-of date and counts come from the intent
			// instead of the server.
			ProgressDialog mProgressDialog3 = new ProgressDialog(gpvlist.this);
			mProgressDialog3.setMessage("Loading...");
			mProgressDialog3.setOnShowListener(new OnShowListener(){

				@Override
				public void onShow(
						DialogInterface dialogInterface) {
					TextView gpvlist_run_date = (TextView) findViewById(R.id.gpvlist_asofdate);
					gpvlist_run_date.setText("As of Date : " + getIntent().getStringExtra("ASOFDATE"));
					mCount = getIntent().getIntegerArrayListExtra("mCount");
					mAdapter.notifyDataSetChanged();
					// A negative flag means requests were still off when the list was last drawn,
					// so placeholders may remain and need an idle pass.
					if(mCount.get(2) < 0) onScrollStateChanged(getListView(), OnScrollListener.SCROLL_STATE_IDLE);
					dialogInterface.dismiss();
				}});
			mProgressDialog3.setOnDismissListener(new OnDismissListener(){

				@Override
				public void onDismiss(
						DialogInterface dialogInterface) {
					Toast.makeText(gpvlist.this, R.string.txt_filter_option_toast, Toast.LENGTH_LONG).show();
				}});
			mProgressDialog3.show();
		}
		super.onResume();

	}
	
	@Override
	protected void onDestroy() {
		// Only the SQLite connection is closed, and only when it was opened and is still open.
		if(datasource != null){
			if(datasource.database != null){
				if(datasource.database.isOpen()){
					datasource.database.close();
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * Position changes are ignored; loading waits until the list settles in onScrollStateChanged.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * The idle state runs the loading pass; touch scroll and fling only mark the list busy and
	 * turn the request flag on.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch(scrollState){
		case OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			int length = mCount.get(1);
			// Reaching the end of what the adapter shows grows it by 10, capped at the total. With
			// total 25, length 10 and 7 items visible from position 3, 3 + 7 = 10, so length
			// becomes 20; at 20 the next growth is capped at 25.
			if ((first + count) == length) {
				length += 10;
                mCount.set(1, length);
                getIntent().getIntegerArrayListExtra("mCount").set(1, length);
                int mlength = getIntent().getIntegerArrayListExtra("mCount").get(0);
				if(mCount.get(1) > mlength) mCount.set(1, mlength);
				mAdapter.notifyDataSetChanged();
			}
			// Prefetch a block of 10: from row 0 at the top, otherwise only when the visible end
			// sits on a multiple of 10, starting at that end, so items 3 to 9 on screen fetch rows
			// 10 to 19. If the row at the block start is already fresh, no request goes out.
			if(first == 0){
				Memberss memberss = datasource.getMemberss(first);
				if(!getDataStatusOK(memberss, first)){
					show_gpvitem_list_data_http(first);
				}
			}else{
				if((first + count) % 10 == 0){
					Memberss memberss = datasource.getMemberss(first + count);
					if(!getDataStatusOK(memberss, first)){
						show_gpvitem_list_data_http(first + count);
					}
				}
			}
			// Items getView left as placeholders carry a non-null tag; each is filled from the
			// cache or a single-row request, then untagged so later passes skip it.
			for(int i=0;i<count;i++){
				LinearLayout gpvlist_item = (LinearLayout) view.getChildAt(i);
				if (gpvlist_item.getTag() != null) {
					Memberss memberss = datasource.getMemberss(first + i);
					if(getDataStatusOK(memberss, first + i)){
						show_gpvitem_list_data_local(gpvlist_item,memberss);
					}else{
						show_gpvitem_list_data_http(gpvlist_item,first + i);
					}
					gpvlist_item.setTag(null);
				}
			}
			// An empty list keeps the "No Data" status that getHTTPCount gave it.
			if(mCount.get(1) > 0) mStatus.setText("Done");
			break;
		// Setting the flag here lets the next idle getView send requests, while mBusy holds them
		// back until then.
		case OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			mStatus.setText("Loading...");
            mCount.set(2, 1);
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			mStatus.setText("Loading...");
            mCount.set(2, 1);
			break;
		}
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gpvlist_filter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.gpvlist_gen) {
			showDialog(DIALOG_FILTER);
		}
		return false;
	}

	/**
	 * showDialog reuses a managed dialog after its first creation, so genPicker keeps pointing at
	 * the picker built here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_FILTER:
			LayoutInflater adbInflater = LayoutInflater.from(this);
			View viewFilter = adbInflater.inflate(R.layout.gpvlist_filter, null);
			genPicker = (NumberPicker) viewFilter.findViewById(R.id.gpv_menu_gen);
			// Generations 1 to 71 can be picked; the unfiltered value 0 is outside this range.
			genPicker.setRange(1, 71);
			dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.txt_filter_option)
							.setView(viewFilter)
							.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ProgressDialog mProgressDialog2 = new ProgressDialog(gpvlist.this);
									mProgressDialog2.setMessage("Loading...");
									mProgressDialog2.setCancelable(false);
									mProgressDialog2.setOnShowListener(new OnShowListener(){

										@Override
										public void onShow(
												DialogInterface dialogInterface) {
											// Cached rows are keyed by position under the old
											// filter, so the whole cache is cleared before the new
											// count is asked for.
											getIntent().putExtra("mGeneration", genPicker.getCurrent());
											datasource.deleteAllss();
                                            getHTTPCount(new Count(){
                                            @Override
                                            public void counted(int mlength){
                                            mCount.set(0, mlength);
                                            mCount.set(1, mlength);
											if(mCount.get(1) > 10) mCount.set(1, 10);
                                            mCount.set(2, 1);
                                            getIntent().putIntegerArrayListExtra("mCount", mCount);
											dialogInterface.dismiss();
                                            }});
										}});
									mProgressDialog2.setOnDismissListener(new OnDismissListener(){

										@Override
										public void onDismiss(
												DialogInterface dialogInterface) {
											ProgressDialog mProgressDialog3 = new ProgressDialog(gpvlist.this);
											mProgressDialog3.setMessage("Loading...");
											mProgressDialog3.setOnShowListener(new OnShowListener(){

												@Override
												public void onShow(
														DialogInterface dialogInterface) {
                                                    // With the flag at -1 the invalidated adapter draws
                                                    // placeholders without one request per visible item;
                                                    // the dismiss handler then turns requests on and
                                                    // runs one idle pass to fill them.
                                                    mCount.set(2, -1);
													mAdapter.notifyDataSetInvalidated();
													dialogInterface.dismiss();
												}});
											mProgressDialog3.setOnDismissListener(new OnDismissListener(){

												@Override
												public void onDismiss(
														DialogInterface dialogInterface) {
                                                    mCount.set(2, 1);
													onScrollStateChanged(getListView(), OnScrollListener.SCROLL_STATE_IDLE);
													Toast.makeText(gpvlist.this, R.string.txt_filter_option_toast, Toast.LENGTH_LONG).show();
												}});
											mProgressDialog3.show();
										}});
									mProgressDialog2.show();
								}})
							.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel leaves the filter and counts as they were and only
									// shows the hint.
									Toast.makeText(gpvlist.this, R.string.txt_filter_option_toast, Toast.LENGTH_LONG).show();
								}})
							.create();
			break;
		}
		return dialog;
	}

	/**
	 * Adapter over positions only; each item's data comes from the cache or the server in getView.
	 */
	private class SlowAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		
		public SlowAdapter (Context context){
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// -1 means no count has arrived yet, shown as an empty list.
			return mCount.get(1) == -1 ? 0 : mCount.get(1);
		}

		@Override
		public Object getItem(int position) {
			// An item is its position; getView looks the data up by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills the item from the cache when fresh. Otherwise, when idle with rows and the request
		 * flag positive, it fetches that row; in every other case it shows the placeholder and
		 * tags the item with this adapter so the idle pass fills it later. Recycled views keep
		 * their old tag, so each branch sets it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout gpvlist_item;
			if (convertView == null){
				gpvlist_item = (LinearLayout) mInflater.inflate(R.layout.gpvlist_item, parent, false);
			}else{
				gpvlist_item = (LinearLayout) convertView;
			}
			
			// This read also sets ROW_COUNT, which the getDataStatusOK calls below depend on.
			Memberss memberss = datasource.getMemberss(position);

			if (!mBusy){
				if (mCount.get(1) > 0){
					if(getDataStatusOK(memberss, position)){
						show_gpvitem_list_data_local(gpvlist_item,memberss);
						gpvlist_item.setTag(null);
					}else{
						if (mCount.get(2) > 0){
							show_gpvitem_list_data_http(gpvlist_item,position);
							gpvlist_item.setTag(null);
						}else{
							show_gpvitem_list_load(gpvlist_item);
							gpvlist_item.setTag(this);
						}
					}
				}else{
					show_gpvitem_list_load(gpvlist_item);
					gpvlist_item.setTag(this);
				}
			}else{
				if(getDataStatusOK(memberss, position) && mCount.get(1) > 0){
					show_gpvitem_list_data_local(gpvlist_item,memberss);
					gpvlist_item.setTag(null);
				}else{
					show_gpvitem_list_load(gpvlist_item);
					gpvlist_item.setTag(this);
				}
			}
			
			if(position == 0){
				mStatus.setText("Done");
			}
			
			return gpvlist_item;
		}
	}
	
	/********** SQLiteDatabase Start **********/

	private class MemberssSQLiteHelper extends SQLiteOpenHelper {

		/**
		 * Table and column names of the cache; _id holds the list position, supplied on each
		 * insert.
		 */
		public static final String TABLE_MEMBERSS = "memberss";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_UPDATED = "updated";
		public static final String COLUMN_CODE = "code";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_GEN = "gen";
		public static final String COLUMN_PERN_PV = "pern_pv";
		public static final String COLUMN_GROUP_PV = "group_pv";
		public static final String COLUMN_ACCU_GPV = "accu_pv";
		public static final String COLUMN_DGPV = "dgpv";
		public static final String COLUMN_STT = "stt";
		public static final String COLUMN_SPONSOR = "sponsor";
		public static final String COLUMN_SPONSOR_NAME = "sponsor_name";
		public static final String COLUMN_SP_CODE = "sp_code";

		private static final String DATABASE_NAME = "gpvlistss.db";
		/**
		 * Raising this runs onUpgrade on existing installs, which drops the table with its cached
		 * rows.
		 */
		private static final int DATABASE_VERSION = 1;

		// Database creation sql statement
		private static final String DATABASE_CREATE = "create table "
				+ TABLE_MEMBERSS + " ( " + COLUMN_ID
				+ " integer primary key autoincrement, " + COLUMN_UPDATED
				+ " text not null, " + COLUMN_CODE + " text not null, "
				+ COLUMN_NAME + " text not null, " + COLUMN_GEN
				+ " text not null, " + COLUMN_PERN_PV + " text not null, "
				+ COLUMN_GROUP_PV + " text not null, " + COLUMN_ACCU_GPV
				+ " text not null, " + COLUMN_DGPV + " text not null, "
				+ COLUMN_STT + " text not null, " + COLUMN_SPONSOR
				+ " text not null, " + COLUMN_SPONSOR_NAME
				+ " text not null, " + COLUMN_SP_CODE
				+ " text not null  );";

		public MemberssSQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(MemberssSQLiteHelper.class.getName(),
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");
			// All cached rows are lost; later reads miss and fetch from the server again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMBERSS);
			onCreate(db);
		}

	}

	/**
	 * One cached row as read back from the table; id is its list position and UPDATED the insert
	 * time as text.
	 */
	private class Memberss {

		private String CODE;
		private String NAME;
		private String GEN;
		private String PERN_PPV;
		private String GROUP_PV;
		private String ACCU_GPV;
		private String DGPV;
		private String STT;
		private String SPONSOR;
		private String SPONSOR_NAME;
		private String SP_CODE;
		private long id;
		private String UPDATED;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getUPDATED() {
			return UPDATED;
		}

		public void setUPDATED(String updated) {
			this.UPDATED = updated;
		}

		public String getCODE() {
			return CODE;
		}

		public void setCODE(String code) {
			this.CODE = code;
		}

		public String getNAME() {
			return NAME;
		}

		public void setNAME(String name) {
			this.NAME = name;
		}

		public String getGEN() {
			return GEN;
		}

		public void setGEN(String gen) {
			this.GEN = gen;
		}

		public String getPERN_PPV() {
			return PERN_PPV;
		}

		public void setPERN_PPV(String pern_ppv) {
			this.PERN_PPV = pern_ppv;
		}

		public String getGROUP_PV() {
			return GROUP_PV;
		}

		public void setGROUP_PV(String group_pv) {
			this.GROUP_PV = group_pv;
		}

		public String getACCU_GPV() {
			return ACCU_GPV;
		}

		public void setACCU_GPV(String accu_gpv) {
			this.ACCU_GPV = accu_gpv;
		}

		public String getDGPV() {
			return DGPV;
		}

		public void setDGPV(String dgpv) {
			this.DGPV = dgpv;
		}

		public String getSTT() {
			return STT;
		}

		public void setSTT(String stt) {
			this.STT = stt;
		}

		public String getSPONSOR() {
			return SPONSOR;
		}

		public void setSPONSOR(String sponsor) {
			this.SPONSOR = sponsor;
		}

		public String getSPONSOR_NAME() {
			return SPONSOR_NAME;
		}

		public void setSPONSOR_NAME(String sponsor_name) {
			this.SPONSOR_NAME = sponsor_name;
		}

		public String getSP_CODE() {
			return SP_CODE;
		}

		public void setSP_CODE(String sp_code) {
			this.SP_CODE = sp_code;
		}

	}

	/**
	 * Wraps the cache table. open must run before any read or write, and getMemberss records in
	 * ROW_COUNT how many rows its last lookup found.
	 */
	private class MemberssDataSource {

		// Database open/upgrade helper
		private MemberssSQLiteHelper dbHelper;
		/**
		 * The activity reads this directly to check and close the connection.
		 */
		private SQLiteDatabase database;
		/**
		 * 0 or 1 after each getMemberss, since _id is the primary key.
		 */
		public int ROW_COUNT;

		/**
		 * Order matters: cursorToMemberss reads columns by index in this order.
		 */
		private String[] allColumns = { MemberssSQLiteHelper.COLUMN_ID,
				MemberssSQLiteHelper.COLUMN_UPDATED,
				MemberssSQLiteHelper.COLUMN_CODE, MemberssSQLiteHelper.COLUMN_NAME,
				MemberssSQLiteHelper.COLUMN_GEN,
				MemberssSQLiteHelper.COLUMN_PERN_PV,
				MemberssSQLiteHelper.COLUMN_GROUP_PV,
				MemberssSQLiteHelper.COLUMN_ACCU_GPV,
				MemberssSQLiteHelper.COLUMN_DGPV, MemberssSQLiteHelper.COLUMN_STT,
				MemberssSQLiteHelper.COLUMN_SPONSOR,
				MemberssSQLiteHelper.COLUMN_SPONSOR_NAME,
				MemberssSQLiteHelper.COLUMN_SP_CODE };

		public MemberssDataSource(Context context) {
			dbHelper = new MemberssSQLiteHelper(context);
		}

		public void open() throws SQLException {
			database = dbHelper.getWritableDatabase();
		}

		public void close() {
			dbHelper.close();
		}

		/**
		 * Inserts one row with the given position as _id and the current time as UPDATED, in the
		 * format getDataStatusOK parses, then reads the row back by the id insert returned. insert
		 * gives -1 on a constraint failure such as a duplicate _id, which is why callers delete
		 * first.
		 */
		public Memberss addMemberss(String ID, String CODE, String NAME,
				String GEN, String PERN_PPV, String GROUP_PV, String ACCU_GPV,
				String DGPV, String STT, String SPONSOR, String SPONSOR_NAME,
				String SP_CODE) {
			ContentValues values = new ContentValues();
			values.put(MemberssSQLiteHelper.COLUMN_ID, ID);
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			values.put(MemberssSQLiteHelper.COLUMN_UPDATED,
					mSimpleDateFormat.format(new Date()));
			values.put(MemberssSQLiteHelper.COLUMN_CODE, CODE);
			values.put(MemberssSQLiteHelper.COLUMN_NAME, NAME);
			values.put(MemberssSQLiteHelper.COLUMN_GEN, GEN);
			values.put(MemberssSQLiteHelper.COLUMN_PERN_PV, PERN_PPV);
			values.put(MemberssSQLiteHelper.COLUMN_GROUP_PV, GROUP_PV);
			values.put(MemberssSQLiteHelper.COLUMN_ACCU_GPV, ACCU_GPV);
			values.put(MemberssSQLiteHelper.COLUMN_DGPV, DGPV);
			values.put(MemberssSQLiteHelper.COLUMN_STT, STT);
			values.put(MemberssSQLiteHelper.COLUMN_SPONSOR, SPONSOR);
			values.put(MemberssSQLiteHelper.COLUMN_SPONSOR_NAME, SPONSOR_NAME);
			values.put(MemberssSQLiteHelper.COLUMN_SP_CODE, SP_CODE);
			long insertId = database.insert(
					MemberssSQLiteHelper.TABLE_MEMBERSS, null, values);
			Cursor cursor = database.query(
					MemberssSQLiteHelper.TABLE_MEMBERSS, allColumns,
					MemberssSQLiteHelper.COLUMN_ID + " = " + insertId, null,
					null, null, null);
			cursor.moveToFirst();
			Memberss newMemberss = cursorToMemberss(cursor);
			cursor.close();
			return newMemberss;
		}

		/**
		 * Looks one position up and returns null on a miss; every call overwrites ROW_COUNT.
		 */
		public Memberss getMemberss(long ID) {
			Cursor cursor = database.query(
					MemberssSQLiteHelper.TABLE_MEMBERSS, allColumns,
					MemberssSQLiteHelper.COLUMN_ID + " = " + ID, null, null,
					null, null);
			cursor.moveToFirst();
			ROW_COUNT = cursor.getCount();
			Memberss newMemberss = null;
			if (cursor.getCount() != 0) {
				newMemberss = cursorToMemberss(cursor);
			}
			cursor.close();
			return newMemberss;
		}

		/**
		 * Deletes by id, so only the row's position matters, not its other fields.
		 */
		public void deleteMemberss(Memberss memberss) {
			long id = memberss.getId();
			database.delete(MemberssSQLiteHelper.TABLE_MEMBERSS,
					MemberssSQLiteHelper.COLUMN_ID + " = " + id, null);
		}

		/**
		 * Clears every cached row; used on a fresh start and on a filter change.
		 */
		public void deleteAllss() {
			database.delete(MemberssSQLiteHelper.TABLE_MEMBERSS, null, null);
		}

		/**
		 * Indices follow allColumns: 0 is _id, 1 updated, and so on to 12 for sp_code.
		 */
		private Memberss cursorToMemberss(Cursor cursor) {
			Memberss memberss = new Memberss();
			memberss.setId(cursor.getLong(0));
			memberss.setUPDATED(cursor.getString(1));
			memberss.setCODE(cursor.getString(2));
			memberss.setNAME(cursor.getString(3));
			memberss.setGEN(cursor.getString(4));
			memberss.setPERN_PPV(cursor.getString(5));
			memberss.setGROUP_PV(cursor.getString(6));
			memberss.setACCU_GPV(cursor.getString(7));
			memberss.setDGPV(cursor.getString(8));
			memberss.setSTT(cursor.getString(9));
			memberss.setSPONSOR(cursor.getString(10));
			memberss.setSPONSOR_NAME(cursor.getString(11));
			memberss.setSP_CODE(cursor.getString(12));
			return memberss;
		}

	}

	/********** SQLiteDatabase End **********/

}
