/*
 * Shows a screen that posts the member from the launching intent to bonus_stm.php once its loading
 * dialog appears, and turns the JSON reply into a column of country labels, each followed by its
 * month buttons. If the reply contains both LOGOUT and true, the screen closes instead. Tapping a
 * month button calls getFileBonusPDF. That method downloads the month's file in the background
 * into a CSS folder on external storage and reports the outcome in a dialog. The four fields carry
 * the latest tap's values into the download and result callbacks.
 */
package com.callerel.android.css;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class bonuslist extends Activity
{
	/**
	 * The callbacks read these fields when they run, not when the tap happened, so they see
	 * whatever the most recent getFileBonusPDF call stored.
	 */
	private Context context1;
	private String MEMBER1;
	private String MONTH1;
	/**
	 * Holds the server-relative path taken from element 1 of the tapped month's JSON array.
	 */
	private String fileBonusPDF1;
	/**
	 * Returns true only for MEDIA_MOUNTED. A read-only mount or any other state yields false,
	 * which sends getFileBonusPDF to its failure toast.
	 */
	private boolean getStorageStatus()
	{   
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageWriteable = true;
		} else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageWriteable = false;
		}  
		 return mExternalStorageWriteable;
	}
    /**
     * Saves one month's file as CSS/<MEMBER>-<MONTH>.pdf under the external storage root. For
     * example, member A1 and month label M3 give CSS/A1-M3.pdf. The arguments are copied into
     * fields first because the callbacks below read those fields later.
     */
    private void getFileBonusPDF(Context context,String fileBonusPDF, String MEMBER,String MONTH )
    {
		MEMBER1=MEMBER;
		MONTH1=MONTH;
		fileBonusPDF1=fileBonusPDF; 
		context1=context;
		if(getStorageStatus())
		{
			try         	                	
			{
				// The result of mkdir is ignored. If the folder is still missing, createNewFile in
				// the background task throws, and the error dialog appears.
				File ckdir = new File(Environment.getExternalStorageDirectory().toString(),"/CSS");
				if(!ckdir.isDirectory())
					ckdir.mkdir();   
				final File createFile = new File(Environment.getExternalStorageDirectory().toString(), "CSS/" + MEMBER + "-" + MONTH + ".pdf");
				boolean ckfile_exist = createFile.exists();
				// An existing file only raises a toast. The flag is then cleared, so the download
				// below still runs and replaces the file.
				if(ckfile_exist)
				{
					Toast.makeText(context, "File alreaady exist on [SDCARD]/CSS ...", Toast.LENGTH_LONG).show();					
					ckfile_exist = false;					
				}
				if(!ckfile_exist)
				{
					// The download starts from the show listener, so the non-cancelable dialog is
					// on screen before any network work begins.
					final ProgressDialog mProgressDialog1 = new ProgressDialog(context);
					mProgressDialog1.setMessage("Download file to [SDCARD]/CSS ...");
					mProgressDialog1.setCancelable(false);
					mProgressDialog1.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface)
						{					
							Map<String,String> http_headers = new HashMap<String, String>();
							Map<String,String> http_form = new HashMap<String, String>();
							// The form uses the MEMBER extra of the launching intent, not the
							// MEMBER argument of this method.
							http_form.put("member", getIntent().getStringExtra("MEMBER"));
							https css = new https();
							ArrayList<String> COOKIES = getIntent().getStringArrayListExtra("COOKIES");
							// Before the request, the intent's cookies and the CSS domain string
							// are passed to https.initCookie.
							https.initCookie(COOKIES,getString(R.string.domain__css));							
							https.inBackground(new Callable<String>() {
							@Override
							public String call() throws Exception {
								// The URL is app_url, then "/../", then the relative path from the
								// month's JSON array.
								HttpURLConnection conn = css.getConnection(getString(R.string.app_url) + "/../" + fileBonusPDF1 , http_headers,http_form, null);
								InputStream IS = (InputStream) conn.getContent();
								BufferedInputStream bis = new BufferedInputStream(IS);
								// Bytes are read one at a time into a buffer that starts at 50
								// bytes and grows, so the whole file is held in memory before it
								// is written.
								ByteArrayBuffer baf = new ByteArrayBuffer(50);
								int current = 0;
								while((current = bis.read()) != -1){
								baf.append((byte) current);
								}
								// An earlier file is replaced only once the whole PDF has arrived.
								createFile.delete();
								createFile.createNewFile();
								FileOutputStream fos = new FileOutputStream(createFile);
								fos.write(baf.toByteArray());
								fos.close();
								conn.disconnect();
								return null;
							}
							}, new https.Answer() {
							@Override
							public void on(Future<String> answer) {
							try {
								// Future.get rethrows any exception from call, wrapped in
								// ExecutionException, which sends control to the error dialog
								// below.
								answer.get();
								dialogInterface.dismiss(); 
								// A ProgressDialog with an OK button serves as a plain message
								// box. The loading dialog is dismissed first, so only one dialog
								// stays on screen.
								final ProgressDialog mProgressDialog1 = new ProgressDialog(context1);
								mProgressDialog1.setOnShowListener(null);
								mProgressDialog1.setMessage("Download file complete, Please check on [SDCARD]/CSS ...");
								mProgressDialog1.setButton("OK",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton)
									{
										dialog.dismiss();
									}
								});
								mProgressDialog1.show();					
							} catch (Exception e1) {
								// Any failure in the download, the file calls or the write ends
								// here with the same error message.
								dialogInterface.dismiss();
								final ProgressDialog mProgressDialog1 = new ProgressDialog(context1);
								mProgressDialog1.setOnShowListener(null);
								mProgressDialog1.setMessage("ERROR, Fail to save file...");
								mProgressDialog1.setButton("OK",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton)
									{
										dialog.dismiss();
									}
								});
								mProgressDialog1.show();					
							}
							}
							});
						}
					});
					mProgressDialog1.show();
				}
			}
			catch(Exception e)
			{
				Toast.makeText(context, "ERROR, Fail to save file...", Toast.LENGTH_LONG).show();
			}        			
		}
		else
			Toast.makeText(context, "ERROR, Fail to save file...", Toast.LENGTH_LONG).show();
    }
	/**
	 * Builds the list after the loading dialog appears, because the request is started from that
	 * dialog's show listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bonuslist);
		// Labels and buttons are inserted at index m, which grows by one per view, so they keep
		// the order in which they are made.
		final LinearLayout listmonth_ll = (LinearLayout) findViewById(R.id.listmonth_ll);
		ProgressDialog mProgressDialog1 = new ProgressDialog(this);
		mProgressDialog1.setMessage("Loading...");
		mProgressDialog1.setCancelable(false);
		mProgressDialog1.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
					Map<String,String> http_headers = new HashMap<String, String>();
					Map<String,String> http_form = new HashMap<String, String>();
					http_form.put("member", getIntent().getStringExtra("MEMBER"));
					// The list request sends showf=1 along with the member. The file download
					// sends only the member.
					http_form.put("showf", "1");
					ArrayList<String> COOKIES = getIntent().getStringArrayListExtra("COOKIES");
					https.initCookie(COOKIES,getString(R.string.domain__css));
					https.postForm(getString(R.string.app_url) + "/bonus_stm.php", http_headers, http_form, new https.Answer() {
				@Override
				public void on(Future<String> answer)
				{
				try
				{
					String https_response = answer.get();
					// Both words may appear anywhere in the response. When they do, the screen
					// closes with RESULT_OK and a message for the caller.
					if(https_response.contains("LOGOUT") && https_response.contains("true") ) 
					{
						Intent intent1 = new Intent();
						intent1.putExtra("msg", "The connection is timeout...\nForce Logout...");
						setResult(RESULT_OK,intent1);
						dialogInterface.dismiss();
						bonuslist.this.finish();
					}
					else
					{
						// The reply is an object keyed by country code. Each value holds
						// country_name plus one array per month key: element 0 is the button label
						// and element 1 is the file path.
						JSONObject jsonCBMList = new JSONObject(https_response); 
						int m=0;
						List<String> mCountryCode = new ArrayList<String>();				
						Iterator<String> itr1 = jsonCBMList.keys();
						while(itr1.hasNext())          			
							mCountryCode.add(itr1.next());
						// Country codes are sorted as strings, so the order is lexical, for
						// example "10" before "9".
						Collections.sort(mCountryCode);
						itr1 = mCountryCode.iterator();
						while(itr1.hasNext())          			
						{
							String mCountryCode1 = itr1.next();
							JSONObject jsonBMList = jsonCBMList.getJSONObject(mCountryCode1);
							Iterator<String> itr2 = jsonBMList.keys();
							while(itr2.hasNext())          			
							{
								String mKey = itr2.next();
								// This loop only looks for country_name, so a country's label is
								// added before its buttons whatever order the keys come in.
								if(mKey.compareTo("country_name") == 0)
								{
									String country_name = jsonBMList.getString("country_name");
									TextView mCountryView = new TextView(bonuslist.this);
									mCountryView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
									mCountryView.setText(country_name);
									listmonth_ll.addView(mCountryView, m++);
								}
							}
							List<String> mMonthList = new ArrayList<String>();				
							itr2 = jsonBMList.keys();
							while(itr2.hasNext())
							{
								String mMonthStr = itr2.next();
								// Every key other than country_name is treated as a month and
								// sorted as text in the same lexical way.
								if(mMonthStr.compareTo("country_name") != 0)
									mMonthList.add(mMonthStr);	
							}							
							Collections.sort(mMonthList);
							itr2 = mMonthList.iterator();
							while(itr2.hasNext())
							{
								String mMonthStr = itr2.next();
								final JSONArray jsonBM = jsonBMList.getJSONArray(mMonthStr);  
								Button mButton = new Button(bonuslist.this);
								mButton.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
								// Button ids are the layout's id plus the insertion index, so the
								// buttons on one screen get ids that differ from one another.
								mButton.setId(listmonth_ll.getId() + m);
								mButton.setText(jsonBM.getString(0));
								mButton.setOnClickListener(new View.OnClickListener() {          			  
									@Override
									public void onClick(View v) {
										try
										{         		        
											// The path and month label are read from the captured
											// array at tap time. A JSON error there shows the
											// connection-error toast.
											getFileBonusPDF(v.getContext(),jsonBM.getString(1), getIntent().getStringExtra("MEMBER"),jsonBM.getString(0));    		        			
										}
										catch(Exception e)
										{
											Toast.makeText(v.getContext(), getString(R.string.err_conn), Toast.LENGTH_LONG).show();
										}
									}
								});         				 
								listmonth_ll.addView(mButton, m++);
							}         							
						}
						// The loading dialog closes only after every view has been added. A parse
						// error skips this line, and the catch below closes the dialog instead.
						dialogInterface.dismiss();
					}
				}
				catch (Exception e)
				{
					// The loading dialog closes on a failure too, so that the screen stays usable.
					dialogInterface.dismiss();
					Toast.makeText(bonuslist.this, getString(R.string.err_conn), Toast.LENGTH_LONG).show();					
				}
				}
				});
			}
		});
		mProgressDialog1.show();
	}
}
