/*
 * Shows a paged list of member records fetched from the ppv_funt.php endpoint, and caches each row
 * in a local SQLite table whose _id is the row's position in the list. A count request sets how
 * many rows exist. The list shows up to ten at first and grows by ten whenever scrolling stops
 * with its last listed row on screen. Each visible row is filled from the cache when its copy is
 * under thirty minutes old and belongs to the same MEMBER, and otherwise is fetched alone or as
 * part of a page of ten. The three-slot mCount list is the shared state; once it is stored in the
 * intent as the mCount extra, it also marks the list as loaded, so later resumes reuse the cache
 * instead of clearing it. Startup, filtering and searching each run as a chain of progress dialogs
 * whose show and dismiss listeners force the order: count, then redraw, then fill.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

/**
 * Filter values, search text, session cookies, the run date and the loaded mCount all live as
 * extras on this activity's own intent, so every request reads them back through getIntent()
 * rather than from fields.
 */
public class ppvlist extends ListActivity implements OnScrollListener, OnItemClickListener {
	
	/**
	 * Ids handed to showDialog; onCreateDialog builds the matching dialog the first time and the
	 * activity reuses it on later shows.
	 */
	private static final int	DIALOG_FILTER   					= 0 ;
	private static final int	SPECIFIC_SEARCH 					= 1 ;
	
	private MemberssDataSource                 	datasource ;
	private SlowAdapter                      	mAdapter ;
	/**
	 * True while the list is dragged or flung; getView then draws only fresh cached rows and
	 * leaves the rest as tagged placeholders, so no request starts mid-scroll.
	 */
	private boolean                           	mBusy       		= false ;
	/**
	 * Slot 0 holds the server total and slot 1 the number of rows the adapter lists (never above
	 * the total, grown ten at a time); -1 in these slots means no count yet. Slot 2 is -1 or 1,
	 * and only at 1 may getView fetch a single stale row.
	 */
	private ArrayList<Integer>                 	mCount      		= new ArrayList<Integer>() ;
	private TextView 	                		mStatus ;
	
	// ------------------------------------------------------------
	// MEMBER
	// DataBase
	private class MemberssDataSource {
		
		// Database fields
		private SQLiteDatabase database ;
		private MemberssSQLiteHelper dbHelper ;
		/**
		 * This order fixes the cursor indices that cursorToMemberss reads (0 for _id through 12
		 * for sp_code), so a new column must go in at the same index in both places.
		 */
		private String[] allColumns = { 
				 MemberssSQLiteHelper.COLUMN_ID
				,MemberssSQLiteHelper.COLUMN_UPDATED
				,MemberssSQLiteHelper.COLUMN_CODE
				,MemberssSQLiteHelper.COLUMN_NAME
				,MemberssSQLiteHelper.COLUMN_GEN
				,MemberssSQLiteHelper.COLUMN_CURRENT_MONTH_PERN_PPV
				,MemberssSQLiteHelper.COLUMN_PERSONAL_GPV
				,MemberssSQLiteHelper.COLUMN_ACCUMULATED_GPV_UPTODATE
				,MemberssSQLiteHelper.COLUMN_DGPV
				,MemberssSQLiteHelper.COLUMN_STT
				,MemberssSQLiteHelper.COLUMN_SPONSOR
				,MemberssSQLiteHelper.COLUMN_SPONSOR_NAME
				,MemberssSQLiteHelper.COLUMN_SP_CODE
		} ;
		
		/**
		 * Match count of the most recent getMemberss query, 0 or 1; getDataStatusOK reads it to
		 * tell whether the record it was given exists, so it must be called right after
		 * getMemberss for the same row.
		 */
		public int ROW_COUNT ;

		/**
		 * Construction does not open the database; open() must run before any query, and onCreate
		 * and onResume both call it.
		 */
		public MemberssDataSource(Context context) {
			dbHelper = new MemberssSQLiteHelper(context) ;
			this.ROW_COUNT = 0 ;
		}

		/**
		 * On first use getWritableDatabase creates the file and runs the helper's onCreate, which
		 * builds the table.
		 */
		public void open() throws SQLException {
			database = dbHelper.getWritableDatabase() ;
		}

		public void close() {
			dbHelper.close() ;
		}

		/**
		 * Callers pass the list position as ID, so a row's _id equals its position; any row
		 * already holding that _id must be deleted first or the insert collides with the primary
		 * key. Every column is text not null, so a null argument also keeps the row out, and the
		 * read-back below then finds nothing to read.
		 */
		public Memberss addMemberss(String ID, String CODE, String NAME, String GEN, String CURRENT_MONTH_PERN_PPV, String PERSONAL_GPV, String ACCUMULATED_GPV_UPTODATE, String DGPV, String STT, String SPONSOR, String SPONSOR_NAME, String SP_CODE) {
			ContentValues values = new ContentValues() ;
			values.put(MemberssSQLiteHelper.COLUMN_ID, ID);
			// Stamped in the device's local time with the same pattern getDataStatusOK parses; the
			// thirty-minute freshness check measures from this value.
			values.put(MemberssSQLiteHelper.COLUMN_UPDATED, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			values.put(MemberssSQLiteHelper.COLUMN_CODE, CODE);
			values.put(MemberssSQLiteHelper.COLUMN_NAME, NAME);
			values.put(MemberssSQLiteHelper.COLUMN_GEN, GEN);
			values.put(MemberssSQLiteHelper.COLUMN_CURRENT_MONTH_PERN_PPV, CURRENT_MONTH_PERN_PPV);
			values.put(MemberssSQLiteHelper.COLUMN_PERSONAL_GPV, PERSONAL_GPV);
			values.put(MemberssSQLiteHelper.COLUMN_ACCUMULATED_GPV_UPTODATE, ACCUMULATED_GPV_UPTODATE);
			values.put(MemberssSQLiteHelper.COLUMN_DGPV, DGPV);
			values.put(MemberssSQLiteHelper.COLUMN_STT, STT);
			values.put(MemberssSQLiteHelper.COLUMN_SPONSOR, SPONSOR);
			values.put(MemberssSQLiteHelper.COLUMN_SPONSOR_NAME, SPONSOR_NAME);
			values.put(MemberssSQLiteHelper.COLUMN_SP_CODE, SP_CODE);
			long insertId = database.insert(MemberssSQLiteHelper.TABLE_MEMBERSS, null, values) ;
			// Read back the inserted row
			Cursor cursor = database.query(MemberssSQLiteHelper.TABLE_MEMBERSS, allColumns, MemberssSQLiteHelper.COLUMN_ID + " = " + insertId, null, null, null, null) ;
			cursor.moveToFirst() ;
			Memberss newMemberss = cursorToMemberss(cursor) ;
			cursor.close() ;
			return newMemberss ;
		} // addMemberss

		/**
		 * Looks a row up by list position, since _id is the position; sets ROW_COUNT to 0 or 1 and
		 * returns null when it is 0.
		 */
		public Memberss getMemberss(long ID) {
			Cursor cursor = database.query(MemberssSQLiteHelper.TABLE_MEMBERSS, allColumns, MemberssSQLiteHelper.COLUMN_ID + " = " + ID, null, null, null, null) ;
			cursor.moveToFirst() ;
			this.ROW_COUNT = cursor.getCount() ;
			// Make sure there is at least one result to return
			Memberss newMemberss = null ;
			if( cursor.getCount() != 0 ) {
				newMemberss = cursorToMemberss(cursor) ;
			}
			cursor.close() ;
			return newMemberss ;
		} // getMemberss
		
		/**
		 * Deletes by _id alone, so any Memberss read from the table can be passed in.
		 */
		public void deleteMemberss(Memberss memberss) {
			long id = memberss.getId() ;
			database.delete(MemberssSQLiteHelper.TABLE_MEMBERSS, MemberssSQLiteHelper.COLUMN_ID + " = " + id, null) ;
		}

		/**
		 * A where clause of "1" matches every row, and delete returns how many were removed;
		 * callers use this to drop the cache when the list starts fresh or the filters change.
		 */
		public int deleteAllss() {
			return database.delete(MemberssSQLiteHelper.TABLE_MEMBERSS, "1", null) ;
		} // deleteAllss
		
		/**
		 * Reads columns by index, so the cursor must come from a query over allColumns and already
		 * sit on a row.
		 */
		private Memberss cursorToMemberss(Cursor cursor) {
			Memberss memberss = new Memberss() ;
			memberss.setId(cursor.getLong(0)) ;
			memberss.setUPDATED(cursor.getString(1)) ;
			memberss.setCODE(cursor.getString(2)) ;
			memberss.setNAME(cursor.getString(3)) ;
			memberss.setGEN(cursor.getString(4)) ;
			memberss.setCURRENT_MONTH_PERN_PPV(cursor.getString(5)) ;
			memberss.setPERSONAL_GPV(cursor.getString(6)) ;
			memberss.setACCUMULATED_GPV_UPTODATE(cursor.getString(7)) ;
			memberss.setDGPV(cursor.getString(8)) ;
			memberss.setSTT(cursor.getString(9)) ;
			memberss.setSPONSOR(cursor.getString(10)) ;
			memberss.setSPONSOR_NAME(cursor.getString(11)) ;
			memberss.setSP_CODE(cursor.getString(12)) ;
			return memberss ;
		} // cursorToMemberss
		
 	} // MemberssDataSource

	/**
	 * Owns ppvlistss.db, which holds only the memberss table; a change of DATABASE_VERSION runs
	 * onUpgrade, which drops and recreates the table and loses every cached row.
	 */
	private class MemberssSQLiteHelper extends SQLiteOpenHelper {
		
		public static final String  TABLE_MEMBERSS                				= "memberss" ;
		public static final String  COLUMN_ID                     				= "_id" ;
		public static final String  COLUMN_UPDATED                				= "updated" ;
		public static final String  COLUMN_CODE                   				= "code" ;
		public static final String  COLUMN_NAME                   				= "name" ;
		public static final String  COLUMN_GEN                    				= "gen" ;
		public static final String  COLUMN_CURRENT_MONTH_PERN_PPV 				= "current_month_pern_ppv" ;
		public static final String  COLUMN_PERSONAL_GPV           				= "personal_gpv" ;
		public static final String  COLUMN_ACCUMULATED_GPV_UPTODATE 			= "accumulated_gpv_uptodate" ;
		public static final String  COLUMN_DGPV                   				= "dgpv" ;
		public static final String  COLUMN_STT                    				= "stt" ;
		public static final String  COLUMN_SPONSOR                				= "sponsor" ;
		public static final String  COLUMN_SPONSOR_NAME                			= "sponsor_name" ;
		public static final String  COLUMN_SP_CODE                				= "sp_code" ;
		
		private static final String DATABASE_NAME        						= "ppvlistss.db" ;
		private static final int    DATABASE_VERSION     						= 1 ;
		// Database creation SQL statement
		private static final String DATABASE_CREATE                      		= "create table " + TABLE_MEMBERSS + " ( "
																		  + COLUMN_ID + " integer primary key autoincrement, "
																		  + COLUMN_UPDATED + " text not null, "
																		  + COLUMN_CODE + " text not null, "
																		  + COLUMN_NAME + " text not null, "
																		  + COLUMN_GEN + " text not null, "
																		  + COLUMN_CURRENT_MONTH_PERN_PPV + " text not null, "
																		  + COLUMN_PERSONAL_GPV + " text not null, "
																		  + COLUMN_ACCUMULATED_GPV_UPTODATE + " text not null, "
																		  + COLUMN_DGPV + " text not null, "
																		  + COLUMN_STT + " text not null, "
																		  + COLUMN_SPONSOR + " text not null, "
																		  + COLUMN_SPONSOR_NAME + " text not null, "
																		  + COLUMN_SP_CODE + " text not null "
																		  + " );" ;

		public MemberssSQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION) ;
		} // MemberssSQLiteHelper

		/**
		 * Runs only when the database file does not exist yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE) ;
		} // onCreate

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(MemberssSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data") ;
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMBERSS) ;
			onCreate(db) ;
		} // onUpgrade
		
 	} // MemberssSQLiteHelper

	/**
	 * Holder for one cached row with one field per column; id is the row's list position.
	 */
	private class Memberss {
		private long id ;
		private String UPDATED ;
		private String CODE ;
		private String NAME ;
		private String GEN ;
		private String CURRENT_MONTH_PERN_PPV ;
		private String PERSONAL_GPV ;
		private String ACCUMULATED_GPV_UPTODATE ;
		private String DGPV ;
		private String STT ;
		private String SPONSOR ;
		private String SPONSOR_NAME ;
		private String SP_CODE ;
		
		public long getId() {
			return id ;
		}
		
		public void setId(long id) {
			this.id = id ;
		}

		public String getUPDATED() {
			return this.UPDATED ;
		} // getUPDATED

		public void setUPDATED(String UPDATED) {
			this.UPDATED = UPDATED ;
		} // setUPDATED
 
		public String getCODE() {
			return this.CODE ;
		} // getCODE

		public void setCODE(String CODE) {
			this.CODE = CODE ;
		} // setCODE
 
		public String getNAME() {
			return this.NAME ;
		} // getNAME

		public void setNAME(String NAME) {
			this.NAME = NAME ;
		} // setNAME
 
		public String getGEN() {
			return this.GEN ;
		} // getGEN

		public void setGEN(String GEN) {
			this.GEN = GEN ;
		} // setGEN
 
		public String getCURRENT_MONTH_PERN_PPV() {
			return this.CURRENT_MONTH_PERN_PPV ;
		} // getCURRENT_MONTH_PERN_PPV

		public void setCURRENT_MONTH_PERN_PPV(String CURRENT_MONTH_PERN_PPV) {
			this.CURRENT_MONTH_PERN_PPV = CURRENT_MONTH_PERN_PPV ;
		} // setCURRENT_MONTH_PERN_PPV
 
		public String getPERSONAL_GPV() {
			return this.PERSONAL_GPV ;
		} // getPERSONAL_GPV

		public void setPERSONAL_GPV(String PERSONAL_GPV) {
			this.PERSONAL_GPV = PERSONAL_GPV ;
		} // setPERSONAL_GPV
 
		public String getACCUMULATED_GPV_UPTODATE() {
			return this.ACCUMULATED_GPV_UPTODATE ;
		} // getACCUMULATED_GPV_UPTODATE

		public void setACCUMULATED_GPV_UPTODATE(String ACCUMULATED_GPV_UPTODATE) {
			this.ACCUMULATED_GPV_UPTODATE = ACCUMULATED_GPV_UPTODATE ;
		} // setACCUMULATED_GPV_UPTODATE
 
		public String getDGPV() {
			return this.DGPV ;
		} // getDGPV

		public void setDGPV(String DGPV) {
			this.DGPV = DGPV ;
		} // setDGPV
 
		public String getSTT() {
			return this.STT ;
		} // getSTT

		public void setSTT(String STT) {
			this.STT = STT ;
		} // setSTT
 
		public String getSPONSOR() {
			return this.SPONSOR ;
		} // getSPONSOR

		public void setSPONSOR(String SPONSOR) {
			this.SPONSOR = SPONSOR ;
		} // setSPONSOR
 
		public String getSPONSOR_NAME() {
			return this.SPONSOR_NAME ;
		} // getSPONSOR_NAME

		public void setSPONSOR_NAME(String SPONSOR_NAME) {
			this.SPONSOR_NAME = SPONSOR_NAME ;
		} // setSPONSOR_NAME
 
		public String getSP_CODE() {
			return this.SP_CODE ;
		} // getSP_CODE

		public void setSP_CODE(String SP_CODE) {
			this.SP_CODE = SP_CODE ;
		} // setSP_CODE

	} // Memberss

	// MEMBER
	// DataBase
	// ------------------------------------------------------------
	
	// ------------------------------------------------------------
	// PPVList
	// HTTP GET COUNT
	/** What a count request hands its total to, on the main thread. */
	private interface Count {
		/**
		 * Receives the server total, or 0 when no count could be read.
		 */
		void counted(int mlength) ;
	}

	private void getHTTPCount(final Count then) {
		// Posts the current filters with count=1 and hands the server total to then. It hands on
		// 0 on an empty reply or on any exception, and an exception also shows the connection
		// error. "No Data Found" is shown only when the call completes with a zero count.
			Map<String, String> http_headers = new HashMap<String, String>() ;
			Map<String, String> http_form = new HashMap<String, String>() ;
			// count=1 marks this as the total request, whose reply is read as an object with count
			// and prerundate; the row requests below send row instead.
			http_form.put("count", String.valueOf(1)) ;
			http_form.put("member", getIntent().getStringExtra("MEMBER")) ;
			if( getIntent().getStringExtra("mCountry") != null )
				http_form.put("ctr", getIntent().getStringExtra("mCountry")) ;
			// Each optional filter is sent only when its extra is present and nonzero, which is
			// why the dialogs store spinner choices as position + 1.
			if( getIntent().getIntExtra("mGeneration", 0) != 0 )
				http_form.put("gene", String.valueOf(getIntent().getIntExtra("mGeneration", 1))) ;
			if( getIntent().getIntExtra("mFilterBy", 0) != 0 )
				http_form.put("filtby", String.valueOf(getIntent().getIntExtra("mFilterBy", 1))) ;
			if( getIntent().getIntExtra("mSearchOption", 0) != 0 ) {
				http_form.put("srcopt", String.valueOf(getIntent().getIntExtra("mSearchOption", 0))) ;
				http_form.put("srctxt", getIntent().getStringExtra("mSearchTxt")) ;
			}
			// MONTH_POSITION is always sent, as 0 when the extra is absent.
			http_form.put("month_pos", String.valueOf(getIntent().getIntExtra("MONTH_POSITION", 0))) ;
			
			ArrayList<String> COOKIES = getIntent().getStringArrayListExtra("COOKIES") ;
			// Cookies from the intent are loaded before every post so that the request carries the
			// session.
			https.initCookie(COOKIES, getString(R.string.domain__css)) ;
			https.postForm(getString(R.string.app_url) + "/ppv_funt.php", http_headers, http_form, new https.Answer() {
			@Override
			public void on(Future<String> answer) {
		int mlength = 0 ;
		try {
			String https_response = answer.get() ;
			
			// Parsing comes before the logout check, so any reply that is not a JSON object ends
			// in the catch, which shows the connection error and leaves the count at 0.
			JSONObject jsonMember = new JSONObject( https_response ) ;
			
			// A reply containing both LOGOUT and true ends this activity with RESULT_OK and a msg
			// extra for the calling activity; the count stays 0.
			if( https_response.contains("LOGOUT") && https_response.contains("true") ) {
				Intent intent = new Intent() ;
				intent.putExtra("msg", "The connection is timeout...\nForce Logout...") ;
				setResult(RESULT_OK, intent) ;
				finish() ;
			} // if
			else {
				if( https_response.compareTo("") != 0 ) {
					mlength = jsonMember.getInt("count") ;
					// PPV FUNT RUN DATE
					TextView ppvlist_run_date = (TextView)findViewById(R.id.ppvlist_run_time) ;
					ppvlist_run_date.setText("Pre-run Data As at : " + jsonMember.getString("prerundate")) ;
					// The run date is kept in the intent so that onResume can show it again
					// without another count request.
					getIntent().putExtra("PRERUNDATE", jsonMember.getString("prerundate")) ;
					// PPV FUNT RUN DATE
				} // if
			} // else
			if( mlength == 0 )
				mStatus.setText("No Data Found") ;
		} catch( Exception e ) {
			mStatus.setText(getString(R.string.err_conn)) ;
		}
		// Reached on every path through on(), so a dialog chain waiting on the count always moves
		// on.
		then.counted(mlength) ;
			} // on
			}) ;
	} // getHTTPCount
	
	/**
	 * Decides whether the cached copy may be shown without a request: true only when the last
	 * getMemberss found a row, that row's updated stamp is under thirty minutes old, and its
	 * sp_code equals the current MEMBER. A found row that fails either test is deleted; a null
	 * field or unparsable stamp lands in the catch and counts as not fresh, with the row kept.
	 */
	private boolean getDataStatusOK(Memberss memberss, long row) {
		boolean updated = false ;
		
		try {
			if( datasource.ROW_COUNT != 0 ) {
				// 1800000 ms is thirty minutes; a row stamped 10:00:00 gets a limit of 10:30:00,
				// so it is fresh at 10:29 and deleted at 10:31.
				long rec_time30m = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(memberss.getUPDATED()).getTime() + 1800000 ;
				long now = (new Date()).getTime() ;
				// sp_code holds the MEMBER the row was fetched for, so rows cached while viewing
				// another member count as stale.
				if( rec_time30m > now && memberss.getSP_CODE().compareTo(getIntent().getStringExtra("MEMBER")) == 0 ) {
					updated = true ;
				} // if
				else {
					datasource.deleteMemberss(memberss) ;
				} // else
			} // if
		} catch( Exception e ) {
		} // catch
		
		return updated ;
	} // getDataStatusOK

	/**
	 * Placeholder state: rows two and three are hidden but keep their space (INVISIBLE, not GONE),
	 * so the item's height does not change when data arrives.
	 */
	private void show_ppvitem_list_load(LinearLayout ppvlist_item) {
		LinearLayout row3 = (LinearLayout)ppvlist_item.findViewById(R.id.ppvitem_list_row3) ;
		LinearLayout row2 = (LinearLayout)ppvlist_item.findViewById(R.id.ppvitem_list_row2) ;
		LinearLayout row1 = (LinearLayout)ppvlist_item.findViewById(R.id.ppvitem_list_row1) ;

		row3.setVisibility(View.INVISIBLE) ;
		row2.setVisibility(View.INVISIBLE) ;
		row1.setVisibility(View.VISIBLE) ;

		TextView txt_gen = (TextView)ppvlist_item.findViewById(R.id.txt_gen) ;
		txt_gen.setText("Loading...") ;
	} // show_ppvitem_list_load

	/**
	 * Fills the item from a cached row with the same labels the http version writes, so
	 * openMemberDetail can split the member code out of either.
	 */
	private void show_ppvitem_list_data_local(LinearLayout ppvlist_item, Memberss memberss) {
		LinearLayout row3 = (LinearLayout)ppvlist_item.findViewById(R.id.ppvitem_list_row3) ;
		LinearLayout row2 = (LinearLayout)ppvlist_item.findViewById(R.id.ppvitem_list_row2) ;
		LinearLayout row1 = (LinearLayout)ppvlist_item.findViewById(R.id.ppvitem_list_row1) ;

		row3.setVisibility(View.VISIBLE) ;
		row2.setVisibility(View.VISIBLE) ;
		row1.setVisibility(View.VISIBLE) ;
		
		TextView txt_gen = (TextView)ppvlist_item.findViewById(R.id.txt_gen) ;
		txt_gen.setText("Gen : " + memberss.getGEN()) ;
		TextView txt_memcode = (TextView)ppvlist_item.findViewById(R.id.txt_memcode) ;
		txt_memcode.setText("Member : " + memberss.getCODE()) ;
		TextView txt_name = (TextView)ppvlist_item.findViewById(R.id.txt_name) ;
		txt_name.setText(" - " + memberss.getNAME()) ;
		TextView txt_ppv = (TextView)ppvlist_item.findViewById(R.id.txt_ppv) ;
		txt_ppv.setText("Current Month Pern. PPV : " + memberss.getCURRENT_MONTH_PERN_PPV()) ;
		TextView txt_gpv = (TextView)ppvlist_item.findViewById(R.id.txt_gpv) ;
		txt_gpv.setText("Personal GPV : " + memberss.getPERSONAL_GPV()) ;
		TextView txt_agpv = (TextView)ppvlist_item.findViewById(R.id.txt_agpv) ;
		txt_agpv.setText("Accumulated GPV Up To Date : " + memberss.getACCUMULATED_GPV_UPTODATE()) ;
		TextView txt_dgpv = (TextView)ppvlist_item.findViewById(R.id.txt_dgpv) ;
		txt_dgpv.setText("DGPV : " + memberss.getDGPV()) ;
	} // show_ppvitem_list_data_local

	/**
	 * Requests one row by position and, when the item still shows that position, writes the reply
	 * into the item and into the cache.
	 */
	private void show_ppvitem_list_data_http(LinearLayout ppvlist_item, long row) {
		LinearLayout row3 = (LinearLayout)ppvlist_item.findViewById(R.id.ppvitem_list_row3) ;
		LinearLayout row2 = (LinearLayout)ppvlist_item.findViewById(R.id.ppvitem_list_row2) ;
		LinearLayout row1 = (LinearLayout)ppvlist_item.findViewById(R.id.ppvitem_list_row1) ;
		
			Map<String, String> http_headers = new HashMap<String, String>() ;
			Map<String, String> http_form = new HashMap<String, String>() ;
			// row is the list position; the reply is read as a single JSON object with the same
			// keys that are stored in the cache.
			http_form.put("row", String.valueOf(row)) ;
			http_form.put("member", getIntent().getStringExtra("MEMBER")) ;
			if( getIntent().getStringExtra("mCountry") != null )
				http_form.put("ctr", getIntent().getStringExtra("mCountry")) ;
			if( getIntent().getIntExtra("mGeneration", 0) != 0 )
				http_form.put("gene", String.valueOf(getIntent().getIntExtra("mGeneration", 1))) ;
			if( getIntent().getIntExtra("mFilterBy", 0) != 0 )
				http_form.put("filtby", String.valueOf(getIntent().getIntExtra("mFilterBy", 1))) ;
			if( getIntent().getIntExtra("mSearchOption", 0) != 0 ) {
				http_form.put("srcopt", String.valueOf(getIntent().getIntExtra("mSearchOption", 0))) ;
				http_form.put("srctxt", getIntent().getStringExtra("mSearchTxt")) ;
			}
			http_form.put("month_pos", String.valueOf(getIntent().getIntExtra("MONTH_POSITION", 0))) ;
			
			ArrayList<String> COOKIES = getIntent().getStringArrayListExtra("COOKIES") ;
			https.initCookie(COOKIES, getString(R.string.domain__css)) ;
			https.postForm(getString(R.string.app_url) + "/ppv_funt.php", http_headers, http_form, new https.Answer() {
			@Override
			public void on(Future<String> answer) {
			// By the time the answer is in, the list may have moved on and shown another row
			// in the item.
			int shown = getListView().getPositionForView(ppvlist_item) ;
			if( shown != AbsListView.INVALID_POSITION && shown != row ) return ;
		boolean https_ok = true ;
		try {
			String https_response = answer.get() ;
			
			JSONObject jsonMember = new JSONObject( https_response ) ;
			
			// On a forced logout the activity finishes; https_ok stays true, so the item rows are
			// made visible with whatever text they already held.
			if( https_response.contains("LOGOUT") && https_response.contains("true") ) {
				Intent intent = new Intent() ;
				intent.putExtra("msg", "The connection is timeout...\nForce Logout...") ;
				setResult(RESULT_OK, intent) ;
				finish() ;
			} // if
			else {
				if( https_response.compareTo("") != 0 ) {
					TextView txt_gen = (TextView)ppvlist_item.findViewById(R.id.txt_gen) ;
					txt_gen.setText("Gen : " + jsonMember.getString("gen")) ;
					TextView txt_memcode = (TextView)ppvlist_item.findViewById(R.id.txt_memcode) ;
					txt_memcode.setText("Member : " + jsonMember.getString("code")) ;
					TextView txt_name = (TextView)ppvlist_item.findViewById(R.id.txt_name) ;
					txt_name.setText(" - " + jsonMember.getString("name")) ;
					TextView txt_ppv = (TextView)ppvlist_item.findViewById(R.id.txt_ppv) ;
					txt_ppv.setText("Current Month Pern. PPV : " + jsonMember.getString("current_month_pern_ppv")) ;
					TextView txt_gpv = (TextView)ppvlist_item.findViewById(R.id.txt_gpv) ;
					txt_gpv.setText("Personal GPV : " + jsonMember.getString("personal_gpv")) ;
					TextView txt_agpv = (TextView)ppvlist_item.findViewById(R.id.txt_agpv) ;
					txt_agpv.setText("Accumulated GPV Up To Date : " + jsonMember.getString("accumulated_gpv_uptodate")) ;
					TextView txt_dgpv = (TextView)ppvlist_item.findViewById(R.id.txt_dgpv) ;
					txt_dgpv.setText("DGPV : " + jsonMember.getString("dgpv")) ;
					
					// The insert reuses the position as _id, and a page fetched in the meantime
					// may hold this position already.
					Memberss memberss = datasource.getMemberss(row) ;
					if( memberss != null ) {
						datasource.deleteMemberss(memberss) ;
					}
					// sp_code is set to the current MEMBER, which getDataStatusOK later compares
					// against.
					datasource.addMemberss(String.valueOf(row), jsonMember.getString("code"), jsonMember.getString("name"), jsonMember.getString("gen"), jsonMember.getString("current_month_pern_ppv"), jsonMember.getString("personal_gpv"), jsonMember.getString("accumulated_gpv_uptodate"), jsonMember.getString("dgpv"), jsonMember.getString("stt"), jsonMember.getString("sponsor"), jsonMember.getString("sponsor_name"), getIntent().getStringExtra("MEMBER")) ;
				} // if
			} // else
		} catch( Exception e ) {
			https_ok = false ;
		}
		
		if( https_ok ) {
			row3.setVisibility(View.VISIBLE) ;
			row2.setVisibility(View.VISIBLE) ;
			row1.setVisibility(View.VISIBLE) ;
		}
		else {
			// On any failure the item keeps only its first row with empty text, and the status
			// line shows the connection error.
			row3.setVisibility(View.INVISIBLE) ;
			row2.setVisibility(View.INVISIBLE) ;
			row1.setVisibility(View.VISIBLE) ;
			TextView txt_gen = (TextView)ppvlist_item.findViewById(R.id.txt_gen) ;
			txt_gen.setText("") ;
			mStatus.setText(getString(R.string.err_conn)) ;
		}
			} // on
			}) ;
	} // show_ppvitem_list_data_http

	/**
	 * Prefetches up to ten rows starting at offsetrow into the cache only, and touches no views;
	 * the rows appear when a later getView or idle pass finds them fresh. Element j of the reply
	 * is stored at _id offsetrow + j, so an offset of 20 fills 20 to 29.
	 */
	private void show_ppvitem_list_data_http(long offsetrow) {
			Map<String, String> http_headers = new HashMap<String, String>() ;
			Map<String, String> http_form = new HashMap<String, String>() ;
			http_form.put("row", String.valueOf(offsetrow)) ;
			// A page size of ten matches the step by which the list grows and the page boundaries
			// that onScrollStateChanged checks.
			http_form.put("rowcount", String.valueOf(10)) ;
			http_form.put("member", getIntent().getStringExtra("MEMBER")) ;
			if( getIntent().getStringExtra("mCountry") != null )
				http_form.put("ctr", getIntent().getStringExtra("mCountry")) ;
			if( getIntent().getIntExtra("mGeneration", 0) != 0 )
				http_form.put("gene", String.valueOf(getIntent().getIntExtra("mGeneration", 1))) ;
			if( getIntent().getIntExtra("mFilterBy", 0) != 0 )
				http_form.put("filtby", String.valueOf(getIntent().getIntExtra("mFilterBy", 1))) ;
			if( getIntent().getIntExtra("mSearchOption", 0) != 0 ) {
				http_form.put("srcopt", String.valueOf(getIntent().getIntExtra("mSearchOption", 0))) ;
				http_form.put("srctxt", getIntent().getStringExtra("mSearchTxt")) ;
			}
			http_form.put("month_pos", String.valueOf(getIntent().getIntExtra("MONTH_POSITION", 0))) ;
			
			ArrayList<String> COOKIES = getIntent().getStringArrayListExtra("COOKIES") ;
			https.initCookie(COOKIES, getString(R.string.domain__css)) ;
			https.postForm(getString(R.string.app_url) + "/ppv_funt.php", http_headers, http_form, new https.Answer() {
			@Override
			public void on(Future<String> answer) {
		boolean https_ok ;
		try {
			https_ok = true ;
			String https_response = answer.get() ;
			
			if( https_response.contains("LOGOUT") && https_response.contains("true") ) {
				Intent intent = new Intent() ;
				intent.putExtra("msg", "The connection is timeout...\nForce Logout...") ;
				setResult(RESULT_OK, intent) ;
				finish() ;
			} // if
			else {
				if( https_response.compareTo("") != 0 ) {
					// A reply that is not a JSON array ends in the catch and shows the connection
					// error; rows stored before a bad element stay cached.
					JSONArray jsonArrMember = new JSONArray( https_response ) ;
					
		            for( int row = 0 ; row < jsonArrMember.length() ; row++ ) {
						JSONObject jsonMember = jsonArrMember.getJSONObject(row) ;
						
						// Any row already at that position is removed first so that the insert
						// with the same _id succeeds.
						Memberss memberss = datasource.getMemberss(row + offsetrow) ;
						if( memberss != null ) {
							datasource.deleteMemberss(memberss) ;
						}
						datasource.addMemberss(String.valueOf(row + offsetrow), jsonMember.getString("code"), jsonMember.getString("name"), jsonMember.getString("gen"), jsonMember.getString("current_month_pern_ppv"), jsonMember.getString("personal_gpv"), jsonMember.getString("accumulated_gpv_uptodate"), jsonMember.getString("dgpv"), jsonMember.getString("stt"), jsonMember.getString("sponsor"), jsonMember.getString("sponsor_name"), getIntent().getStringExtra("MEMBER")) ;
		            }
				}
			} // else
		} catch( Exception e ) {
			https_ok = false ;
		}
		
		if( ! https_ok ) {
			mStatus.setText(getString(R.string.err_conn)) ;
		}
			} // on
			}) ;
	} // show_ppvitem_list_data_http
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        setContentView(R.layout.ppvlist) ;

		mStatus = (TextView)findViewById(R.id.status) ;
		mStatus.setText("Loading...") ;
	    
        // Every slot starts at -1, so the adapter lists nothing until a count arrives.
        mCount.add(0, -1) ;
        mCount.add(1, -1) ;
        mCount.add(2, -1) ;
        datasource = new MemberssDataSource(this) ;
		datasource.open() ;
		// A missing mCount extra means this intent has never finished a load, so rows cached by an
		// earlier run are dropped; when the extra is present the cache is kept for reuse.
		if( getIntent().getIntegerArrayListExtra("mCount") == null) {
			datasource.deleteAllss() ;
		}
		mAdapter = new SlowAdapter(this) ;
		setListAdapter(mAdapter) ;
        getListView().setOnScrollListener(this) ;
        getListView().setOnItemClickListener(this) ;
    } // onCreate
    
    /**
     * Reopens the database when needed, then either runs the first load or, when the mCount extra
     * is present, restores the listed count from the intent and redraws.
     */
    @Override
    protected void onResume() {
    	// OPEN DataBase
		if( datasource == null ) {
			datasource = new MemberssDataSource(this) ;
		}
		if( datasource.database == null ) {
			datasource.open() ;
		} // open DataBase
		
		// The cache is cleared here as well as in onCreate, so each resume before a first load has
		// finished starts from an empty table.
		if( datasource.database.isOpen() ) {
			if( getIntent().getIntegerArrayListExtra("mCount") == null) {
				datasource.deleteAllss() ;
			}
		}
		
		if( mAdapter == null ) {
			mAdapter = new SlowAdapter(this) ;
		}
		
		if( getListAdapter() == null ) {
			setListAdapter(mAdapter) ;
		}
		
		// First load: three dialogs run in turn through their dismiss listeners, and each does its
		// step inside onShow so that the spinner is on screen meanwhile. The steps are: fetch the
		// count, redraw the list, then store mCount and run an idle pass.
		if( getIntent().getIntegerArrayListExtra("mCount") == null) {
		     final ProgressDialog mProgressDialog = new ProgressDialog(ppvlist.this) ;
		     mProgressDialog.setMessage("Loading...") ;
		     mProgressDialog.setCancelable(false) ;
		     mProgressDialog.setOnShowListener(
		    		 new OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
					    	// The first dialog is dismissed only from the count callback, so the
					    	// redraw waits for the total.
					    	getHTTPCount(new Count() {
					    	@Override
					    	public void counted(int mlength) {
							// Slot 1 starts at the total capped at ten: a total of 25 lists 10
							// rows, a total of 4 lists 4, and 0 leaves the list empty.
							mCount.set(0, mlength) ;
							mCount.set(1, mlength) ;
							if( mCount.get(1) > 10 )
								mCount.set(1, 10) ;
					    	dialogInterface.dismiss() ;
					    	} // counted
					    	}) ;
						} // onShow
					} // OnShowListener
		     ) ;
		     mProgressDialog.setOnDismissListener(
		    		 new OnDismissListener() {
		 				@Override
		 				public void onDismiss(DialogInterface dialogInterface) {
		 					// PROGRESS DIALOG
		 				    final ProgressDialog mProgressDialog = new ProgressDialog(ppvlist.this) ;
		 				    mProgressDialog.setMessage("Loading...") ;
		 				    mProgressDialog.setOnShowListener(
		 				    		new OnShowListener() {
										@Override
										public void onShow(DialogInterface dialogInterface) {
							            	// While slot 2 is -1, getView draws stale rows as
							            	// tagged placeholders instead of requesting them one
							            	// by one.
							            	mAdapter.notifyDataSetChanged() ;
											dialogInterface.dismiss() ;
										} // onShow
									} // onShowListener
		 				    ) ;
		 				    mProgressDialog.setOnDismissListener(
		 				    		new OnDismissListener() {
		 				 				@Override
		 				 				public void onDismiss(DialogInterface dialogInterface) {
		 				 					// PROGRESS DIALOG
		 				 				    final ProgressDialog mProgressDialog = new ProgressDialog(ppvlist.this) ;
		 				 				    mProgressDialog.setMessage("Loading...") ;
		 				 				    mProgressDialog.setOnShowListener(
		 				 				    		new OnShowListener() {
														@Override
														public void onShow(DialogInterface dialogInterface) {
											            	mCount.set(2, 1) ;
											            	// Storing mCount in the intent marks the list as
											            	// loaded, and onScrollStateChanged reads the total
											            	// back from this extra, so the store must come
											            	// before the idle pass below.
											            	getIntent().putIntegerArrayListExtra("mCount", mCount) ;
											            	// Called directly as an idle pass, which prefetches
											            	// the first page and fills every placeholder that
											            	// getView tagged.
											            	onScrollStateChanged(getListView(), OnScrollListener.SCROLL_STATE_IDLE) ;
															dialogInterface.dismiss() ;
														} // onShow
													} // onShowListener
		 				 				    ) ;
		 				 				    mProgressDialog.setOnDismissListener(
		 				 				    		new OnDismissListener() {
		 				 				 				@Override
		 				 				 				public void onDismiss(DialogInterface dialogInterface) {
		 											    	Toast.makeText(ppvlist.this, R.string.txt_filter_option_toast, Toast.LENGTH_LONG).show() ;
		 				 				 				}
		 				 				 			} // OnDismissListener
		 				 				    ) ;
		 				 				    mProgressDialog.show() ;
		 				 					// PROGRESS DIALOG
		 				 				}
		 				 			} // OnDismissListener
		 				    ) ;
		 				    mProgressDialog.show() ;
		 					// PROGRESS DIALOG
		 				}
		 			} // OnDismissListener
		     ) ;
		     mProgressDialog.show() ;
	    }
	    else {
	    	 // PROGRESS DIALOG
		     final ProgressDialog mProgressDialog = new ProgressDialog(ppvlist.this) ;
		     mProgressDialog.setMessage("Loading...") ;
		     mProgressDialog.setOnShowListener(
		    		new OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {

							// PPV FUNT RUN DATE
							TextView ppvlist_run_date = (TextView)findViewById(R.id.ppvlist_run_time) ;
							ppvlist_run_date.setText("Pre-run Data As at : " + getIntent().getStringExtra("PRERUNDATE")) ;
							// PPV FUNT RUN DATE
					    	
					    	mCount = getIntent().getIntegerArrayListExtra("mCount") ;
					    	// The adapter now lists slot 1 of the list taken from the intent; when
					    	// slot 2 there is negative, an idle pass runs to fill the tagged
					    	// placeholders.
					    	mAdapter.notifyDataSetChanged() ;
					    	if( mCount.get(2) < 0 )
					    		onScrollStateChanged(getListView(), OnScrollListener.SCROLL_STATE_IDLE) ;
							dialogInterface.dismiss() ;
						} // onShow
					} // OnShowListener
		     ) ;
		     mProgressDialog.setOnDismissListener(
	    		 new OnDismissListener() {
	 				@Override
	 				public void onDismiss(DialogInterface dialogInterface) {
				    	Toast.makeText(ppvlist.this, R.string.txt_filter_option_toast, Toast.LENGTH_LONG).show() ;
	 				}
	 			} // OnDismissListener
	    	 ) ;
	    	 mProgressDialog.show() ;
		     // PROGRESS DIALOG
	    } // mCount
	    
	    super.onResume() ;
    } // onResume
    
    @Override
    protected void onDestroy() {
    	// Closes the database directly rather than through close(), and only when it was opened
    	// and is still open.
    	if( datasource != null && datasource.database != null ) {
    		if( datasource.database.isOpen() ) {
    	        datasource.database.close() ;
    		}
    	}
    	super.onDestroy() ;
    } // onDestroy
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    } // onScroll
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            // Reached on real scroll stops and also directly from the dialog chains, which pass in
            // the list view themselves.
            case OnScrollListener.SCROLL_STATE_IDLE: {
				mBusy = false ;
            	int first = view.getFirstVisiblePosition() ;
                int count = view.getChildCount() ;

        		int length = mCount.get(1) ;
        		// The list grows only when its last listed row is on screen. With a total of 25
        		// and 10 listed, first 3 plus count 7 gives 10, so 20 become listed; a later stop
        		// at 13 plus 7 gives 30, which is capped to 25.
        		if( first + count == length ) {
					length += 10 ;
	        		mCount.set(1, length) ;
	        		// Requires the mCount extra to be in the intent already; slot 1 is mirrored
	        		// there, and the total used as the cap is read from it.
	        		getIntent().getIntegerArrayListExtra("mCount").set(1, length) ;
					int mlength = getIntent().getIntegerArrayListExtra("mCount").get(0) ;
					if( mCount.get(1) > mlength )
						mCount.set(1, mlength) ;
					mAdapter.notifyDataSetChanged() ;
        		}
        		
            	// The page prefetch checks one row per page: row 0 at the top, and otherwise the
            	// first row below the screen when it falls on a multiple of ten. For example,
            	// first 3 plus count 7 checks row 10 and fetches rows 10 to 19.
            	if( first == 0 ) {
            		Memberss memberss = datasource.getMemberss(0) ;
    				if( ! getDataStatusOK(memberss, first) ) {
                		show_ppvitem_list_data_http(0) ;
    				}
            	}
            	else if( (first + count) % 10 == 0 ) {
            		Memberss memberss = datasource.getMemberss(first+count) ;
    				if( ! getDataStatusOK(memberss, first) ) {
                		show_ppvitem_list_data_http(first+count) ;
    				}
            	}

            	// Tagged items are placeholders left by getView; each is filled from a fresh
            	// cached row or by its own request, and its tag is cleared so the next stop does
            	// not handle it again.
            	for (int i = 0 ;i < count ;i++) {
            		LinearLayout ppvlist_item = (LinearLayout)view.getChildAt(i) ;
					if( ppvlist_item.getTag() != null ) {
						Memberss memberss = datasource.getMemberss(first + i) ;
						if( getDataStatusOK(memberss, first + i) ) {
							show_ppvitem_list_data_local(ppvlist_item, memberss) ;
						}
						else {
							show_ppvitem_list_data_http(ppvlist_item, first + i) ;
						}
						ppvlist_item.setTag(null) ;
					} // if
                } // for
            	
				// An empty list keeps the "No Data Found" status that getHTTPCount gave it.
				if( mCount.get(1) > 0 )
					mStatus.setText("Done") ;
                break ;
            } // SCROLL_STATE_IDLE
            // Starting a drag or fling sets slot 2 to 1, so once scrolling ends getView may fetch
            // stale rows one at a time.
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
				mBusy = true ;
				mStatus.setText("Loading...") ;
				mCount.set(2, 1) ;
                break ;
            }
            case OnScrollListener.SCROLL_STATE_FLING: {
				mBusy = true ;
				mStatus.setText("Loading...") ;
				mCount.set(2, 1) ;
                break ;
            }
        } // switch
    } // onScrollStateChanged
    
	/**
	 * Lists slot 1 of mCount rows; positions serve as item ids and as cache _ids, so getItem holds
	 * no data of its own.
	 */
	private class SlowAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater ;
		private Context mContext ;

		public SlowAdapter(Context c) {
			mContext = c ;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
		} // SlowAdapter

		// ---------------------------------------------------------
		@Override
		public int getCount() {
			// -1 means no count yet, and lists nothing.
			return mCount.get(1) == -1 ? 0 : mCount.get(1) ;
		} // getCount
		
		// ---------------------------------------------------------
		@Override
		public Object getItem(int position) {
			return position ;
		} // getItem
		
		// ---------------------------------------------------------
		@Override
		public long getItemId(int position) {
			return position ;
		} // getItemId
		
		// ---------------------------------------------------------
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout ppvlist_item ;
			if( convertView == null ) {
				ppvlist_item = (LinearLayout) mInflater.inflate(R.layout.ppvlist_item, parent, false) ;
			}
			else {
				ppvlist_item = (LinearLayout) convertView ;
			}
			
			// Looked up before the branches so that ROW_COUNT matches this position when
			// getDataStatusOK runs.
			Memberss memberss = datasource.getMemberss(position) ;
			// When idle there are three outcomes: a fresh cached row is drawn directly; a stale
			// row gets its own request if slot 2 allows it; otherwise the Loading placeholder is
			// tagged with this adapter, which only needs to be non-null, so the next idle pass
			// fills it.
			if( ! mBusy ) {
				// SYNC
				if( mCount.get(1) > 0 ) {
					if( getDataStatusOK(memberss, position) ) {
						show_ppvitem_list_data_local(ppvlist_item, memberss) ;
						ppvlist_item.setTag(null) ;
					}
					else {
						if( mCount.get(2) > 0 ) {
							show_ppvitem_list_data_http(ppvlist_item, position) ;
							ppvlist_item.setTag(null) ;
						}
						else {
							show_ppvitem_list_load(ppvlist_item) ;
							ppvlist_item.setTag(this) ;
						}
					}
				}
				else {
					show_ppvitem_list_load(ppvlist_item) ;
					ppvlist_item.setTag(this) ;
				}
			} // mBusy
			else {
				// Mid-scroll only fresh cached rows are drawn; anything else waits as a tagged
				// placeholder.
				if( getDataStatusOK(memberss, position) && mCount.get(1) > 0 ) {
					show_ppvitem_list_data_local(ppvlist_item, memberss) ;
					ppvlist_item.setTag(null) ;
				}
				else {
					show_ppvitem_list_load(ppvlist_item) ;
					ppvlist_item.setTag(this) ;
				}
			}
			// Drawing position 0 sets the status to Done, even while other rows are still loading.
			if( position == 0 )
				mStatus.setText("Done") ;
			
			return ppvlist_item ;
		} // getView
		
	} // SlowAdapter

	// PPVList
	// ------------------------------------------------------------

	// ------------------------------------------------------------
	// PPVDetail
	// open PPV Detail
	private void openMemberDetail(View view) {
		// The code is taken from the "Member : " text the fill methods write, so "Member : 12345"
		// gives 12345; text without " : " leaves the code empty.
		TextView txt_memcode = (TextView)view.findViewById(R.id.txt_memcode) ;
		String memcode = "" ;
		if( txt_memcode.getText().toString().split(" : ").length > 1 )
			memcode = txt_memcode.getText().toString().split(" : ")[1] ;
		
		Intent intent = new Intent(ppvlist.this, ppvdetail.class) ;
		intent.putStringArrayListExtra("COOKIES", getIntent().getStringArrayListExtra("COOKIES")) ;
		intent.putExtra("MEMBER", getIntent().getStringExtra("MEMBER")) ;
		intent.putExtra("MEMBERSUB", memcode) ;
		// MONTH_POSITION is forwarded as a String, while this activity reads it as an int.
		intent.putExtra("MONTH_POSITION", String.valueOf(getIntent().getIntExtra("MONTH_POSITION", 0))) ;
		startActivity(intent) ;
	} // openMemberDetail
	// open PPV Detail
	// PPVDetail
	// ------------------------------------------------------------
	
	// ------------------------------------------------------------
	// onItemClick
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Opens the detail for the code shown in the clicked item, not for its position or id.
		openMemberDetail(view) ;
	} // onItemClick
	// onItemClick
	// ------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater() ;
        inflater.inflate(R.menu.ppvlist_filter, menu) ;
        return true ;
    } // onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.ppvlist_filter_option:
        	showDialog(DIALOG_FILTER) ;
        	break ;
        case R.id.ppvlist_specific_search:
        	showDialog(SPECIFIC_SEARCH) ;
        	break ;
        default:
        	break ;
        }
        return false ;
    } // onOptionsItemSelected
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once by showDialog and then reused, so the country selection taken
		// from mCountry reflects the filter in force when the dialog was first opened.
		LayoutInflater factory = LayoutInflater.from(this) ;
		switch (id) {
		case DIALOG_FILTER:
			View viewFilter = factory.inflate(R.layout.ppvlist_filter, null) ;
			// Country
			final Spinner mcountry = (Spinner)viewFilter.findViewById(R.id.ppv_menu_country) ;
			// COUNTRY_NAME and COUNTRY_CODE are parallel lists: the spinner shows names, and a
			// selected position is turned back into a code by the same index.
			ArrayAdapter<String> country_adapter = new ArrayAdapter<String>(ppvlist.this, android.R.layout.simple_spinner_item, getIntent().getStringArrayListExtra("COUNTRY_NAME")) ;
			country_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
			mcountry.setAdapter(country_adapter) ;
			int icountry = getIntent().getStringArrayListExtra("COUNTRY_CODE").indexOf(getIntent().getStringExtra("mCountry")) ;
			mcountry.setSelection(icountry) ;
			// Country
			// Generation
			final NumberPicker genPicker = (NumberPicker) viewFilter.findViewById(R.id.ppv_menu_gen) ;
			// The chosen value is stored as mGeneration, which the requests send as gene.
			genPicker.setRange(1, 71) ;
			// Generation
			// Filter By
			final Spinner mfilter_by = (Spinner)viewFilter.findViewById(R.id.ppv_menu_filter_by) ;
			ArrayAdapter<CharSequence> filter_by_adapter = ArrayAdapter.createFromResource(ppvlist.this, R.array.txtarr_ppv_menu_filter_by, android.R.layout.simple_spinner_item) ;
			filter_by_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
			mfilter_by.setAdapter(filter_by_adapter) ;
			// Filter By
			return new AlertDialog.Builder(ppvlist.this)
				.setTitle(R.string.txt_filter_option)
					.setView(viewFilter).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						     final ProgressDialog mProgressDialog = new ProgressDialog(ppvlist.this) ;
						     mProgressDialog.setMessage("Loading...") ;
						     mProgressDialog.setCancelable(false) ;
						     mProgressDialog.setOnShowListener(
						    		new OnShowListener() {
										@Override
										public void onShow(DialogInterface dialogInterface) {
											// Applying a filter drops any specific search, while a
											// search keeps the current filter extras.
											getIntent().removeExtra("mSearchOption") ;
											
											// Stored as position + 1 so that 0 still means no
											// filter to the request builders.
											int filterBy = mfilter_by.getSelectedItemPosition() + 1 ;
	
											getIntent().putExtra("mCountry", getIntent().getStringArrayListExtra("COUNTRY_CODE").get(mcountry.getSelectedItemPosition())) ;
									    	getIntent().putExtra("mGeneration", genPicker.getCurrent()) ;
									    	getIntent().putExtra("mFilterBy", filterBy) ;
									    	// The cache is keyed only by position and member, so
									    	// rows from the previous filter must go before the new
									    	// count.
									    	datasource.deleteAllss() ;
									    	getHTTPCount(new Count() {
									    	@Override
									    	public void counted(int mlength) {
											mCount.set(0, mlength) ;
											mCount.set(1, mlength) ;
											if( mCount.get(1) > 10 )
												mCount.set(1, 10) ;
											
							            	mCount.set(2, 1) ;
							            	// Stored in the intent so that onScrollStateChanged
							            	// and later resumes see the new total.
							            	getIntent().putIntegerArrayListExtra("mCount", mCount) ;
									    	dialogInterface.dismiss() ;
									    	} // counted
									    	}) ;
										} // onShow
									} // OnShowListener
						     ) ;
						     mProgressDialog.setOnDismissListener(
						    		 new OnDismissListener() {
						 				@Override
						 				public void onDismiss(DialogInterface dialogInterface) {
						 					// PROGRESS DIALOG
						 				    final ProgressDialog mProgressDialog = new ProgressDialog(ppvlist.this) ;
						 				    mProgressDialog.setMessage("Loading...") ;
						 				    mProgressDialog.setOnShowListener(
						 				    		new OnShowListener() {
														@Override
														public void onShow(DialogInterface dialogInterface) {
											            	// Slot 2 at -1 during the invalidate keeps getView
											            	// from sending a request for every visible row; the
											            	// dismiss step below sets it back to 1 and runs the
											            	// idle pass that fills the placeholders.
											            	mCount.set(2, -1) ;
											                mAdapter.notifyDataSetInvalidated() ;
															dialogInterface.dismiss() ;
														} // onShow
													} // onShowListener
						 				    ) ;
						 				    mProgressDialog.setOnDismissListener(
						 				    		new OnDismissListener() {
						 				 				@Override
						 				 				public void onDismiss(DialogInterface dialogInterface) {
											            	mCount.set(2, 1) ;
											            	onScrollStateChanged(getListView(), OnScrollListener.SCROLL_STATE_IDLE) ;
											            	Toast.makeText(ppvlist.this, R.string.txt_filter_option_toast, Toast.LENGTH_LONG).show() ;
						 				 				}
						 				 			} // OnDismissListener
						 				    ) ;
						 				    mProgressDialog.show() ;
						 					// PROGRESS DIALOG
						 				}
						 			} // OnDismissListener
						     ) ;
						     mProgressDialog.show() ;
						} // onClick
					}) // OnClickListener
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
			    	Toast.makeText(ppvlist.this, R.string.txt_filter_option_toast, Toast.LENGTH_LONG).show() ;
				}
			})
			.create() ;
		case SPECIFIC_SEARCH:
			View viewSearch = factory.inflate(R.layout.ppvlist_search, null) ;
			final Spinner mspecific_search_options = (Spinner)viewSearch.findViewById(R.id.ppvlist_specific_search_options) ;
			ArrayAdapter<CharSequence> specific_search_options_adapter = ArrayAdapter.createFromResource(ppvlist.this, R.array.txtarr_ppv_menu_spesific_search, android.R.layout.simple_spinner_item) ;
			specific_search_options_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
			mspecific_search_options.setAdapter(specific_search_options_adapter) ;
			final EditText search_txt = (EditText)viewSearch.findViewById(R.id.ppvlist_specific_search_txt) ;
			return new AlertDialog.Builder(ppvlist.this)
					.setTitle(R.string.txt_specific_search)
						.setView(viewSearch).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							     final ProgressDialog mProgressDialog = new ProgressDialog(ppvlist.this) ;
							     mProgressDialog.setMessage("Loading...") ;
							     mProgressDialog.setCancelable(false) ;
							     mProgressDialog.setOnShowListener(
							    		new OnShowListener() {
											@Override
											public void onShow(DialogInterface dialogInterface) {
												// Spinner position + 1 is sent as srcopt, which
												// keeps 0 meaning no search; the text is sent as
												// typed.
												int search_option = mspecific_search_options.getSelectedItemPosition() ;
												
												getIntent().putExtra("mSearchOption", search_option + 1) ;
												getIntent().putExtra("mSearchTxt", search_txt.getText().toString()) ;
										    	// Same sequence as the filter dialog: clear the
										    	// cache, fetch the count, invalidate with slot 2 at
										    	// -1, then run an idle pass.
										    	datasource.deleteAllss() ;
										    	getHTTPCount(new Count() {
										    	@Override
										    	public void counted(int mlength) {
												mCount.set(0, mlength) ;
												mCount.set(1, mlength) ;
												if( mCount.get(1) > 10 )
													mCount.set(1, 10) ;
												
								            	mCount.set(2, 1) ;
								            	getIntent().putIntegerArrayListExtra("mCount", mCount) ;
										    	dialogInterface.dismiss() ;
										    	} // counted
										    	}) ;
											} // onShow
										} // OnShowListener
							     ) ;
							     mProgressDialog.setOnDismissListener(
							    		 new OnDismissListener() {
							 				@Override
							 				public void onDismiss(DialogInterface dialogInterface) {
							 					// PROGRESS DIALOG
							 				    final ProgressDialog mProgressDialog = new ProgressDialog(ppvlist.this) ;
							 				    mProgressDialog.setMessage("Loading...") ;
							 				    mProgressDialog.setOnShowListener(
							 				    		new OnShowListener() {
															@Override
															public void onShow(DialogInterface dialogInterface) {
												            	mCount.set(2, -1) ;
												                mAdapter.notifyDataSetInvalidated() ;
																dialogInterface.dismiss() ;
															} // onShow
														} // onShowListener
							 				    ) ;
							 				    mProgressDialog.setOnDismissListener(
							 				    		new OnDismissListener() {
							 				 				@Override
							 				 				public void onDismiss(DialogInterface dialogInterface) {
												            	mCount.set(2, 1) ;
												            	onScrollStateChanged(getListView(), OnScrollListener.SCROLL_STATE_IDLE) ;
												            	Toast.makeText(ppvlist.this, R.string.txt_filter_option_toast, Toast.LENGTH_LONG).show() ;
							 				 				}
							 				 			} // OnDismissListener
							 				    ) ;
							 				    mProgressDialog.show() ;
							 					// PROGRESS DIALOG
							 				}
							 			} // OnDismissListener
							     ) ;
							     mProgressDialog.show() ;
							} // onClick
						} // OnClickListener
				).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
				    	Toast.makeText(ppvlist.this, R.string.txt_filter_option_toast, Toast.LENGTH_LONG).show() ;
					}
				})
				.create() ;
		} // switch
		// Ids other than the two above get no dialog.
		return null ;
	} // onCreateDialog
    
} // class ppvlist
