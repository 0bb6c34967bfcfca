/*
 * Looks up a member's IOC hierarchy file and saves it to external storage, with all the work
 * started from the constructor. The constructor's loading dialog posts the member to ioc_hrc.php
 * once it is shown. A reply containing LOGOUT and true opens the login activity. A count of "1"
 * passes the iochrc value to getFileIocHrcPDF, and any other count shows a not-found dialog.
 * getFileIocHrcPDF downloads the file in the background into a month-stamped file in the CSS
 * folder and reports the result in a dialog.
 */
package com.callerel.android.css;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class iochrc
{
	/**
	 * Constructing an instance runs the whole lookup; the object keeps no state. The context must
	 * be able to show dialogs and start activities.
	 */
	protected iochrc(final Context context,final String app_url,final String domain__css,final ArrayList<String> COOKIES,final String MEMBER)
	{
		ProgressDialog mProgressDialog1 = new ProgressDialog(context);
		mProgressDialog1.setMessage("Loading...");
		mProgressDialog1.setCancelable(false);
		mProgressDialog1.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
					Map<String,String> http_headers = new HashMap<String, String>();
					Map<String,String> http_form = new HashMap<String, String>();
					http_form.put("member", MEMBER);
					http_form.put("showf", "1");
					https.initCookie(COOKIES,domain__css);
					https.postForm(app_url + "/ioc_hrc.php", http_headers, http_form, new https.Answer() {
				@Override
				public void on(Future<String> answer)
				{
				try
				{
					String https_response = answer.get();
					// The full reply is written to the debug log under the tag "CSS - DXN".
					Log.d("CSS - DXN", "https_response = " + https_response);         		        		        
					// Both words may appear anywhere in the reply. The login screen starts with
					// null cookies, an empty MEMBER and a timeout message, and the current screen
					// is not finished.
					if(https_response.contains("LOGOUT") && https_response.contains("true") )
					{
						dialogInterface.dismiss();
						Intent intent1 = new Intent(context, login.class);
						intent1.putStringArrayListExtra("COOKIES", null);
						intent1.putExtra("MEMBER", "");
						intent1.putExtra("msg", "The connection is timeout...\nForce Logout...");
						context.startActivity(intent1);
					}
					else
					{         		        			 
						// The loading dialog closes before parsing, so a JSON error here only adds
						// the toast from the catch.
						dialogInterface.dismiss();
						JSONObject jsonIOCHrc = new JSONObject(https_response); 
						// count is read as text and must equal "1"; any other value, such as "0"
						// or "2", shows the not-found dialog. A missing key throws, which ends in
						// the toast.
						if(jsonIOCHrc.getString("count").compareTo("1") == 0)
							getFileIocHrcPDF(context,app_url,domain__css,COOKIES,MEMBER,jsonIOCHrc.getString("iochrc"));
						else
						{
							final ProgressDialog mProgressDialog1 = new ProgressDialog(context);
							mProgressDialog1.setOnShowListener(null);
							mProgressDialog1.setMessage("No IOC Hierarchy is Found !!");
							mProgressDialog1.setButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.dismiss();
								}
							});
							mProgressDialog1.show();
						}
					}
				}
				catch(Exception e)
				{
					// The loading dialog closes on a failure too, so that the screen stays usable.
					dialogInterface.dismiss();
					Toast.makeText(context, context.getString(R.string.err_conn), Toast.LENGTH_LONG).show();		        		 	 
				}
				}
				});
			}
		});
		mProgressDialog1.show();
    }
	/**
	 * Returns true only for MEDIA_MOUNTED. A read-only mount or any other state leads to the
	 * failure toast.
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
	 * The yyyyMM stamp comes from the device clock in the default time zone, giving a name such as
	 * CSS/A1-<six digits>-IOC-Hierarchy.pdf for member A1. Every download in the same month
	 * therefore targets the same file.
	 */
	private void getFileIocHrcPDF(final Context context,final String app_url,final String domain__css,final ArrayList<String> COOKIES,final String MEMBER,final String fileIocHrcPDF)
    {
		if(getStorageStatus())
		{
			try         	                	
			{
				File ckdir = new File(Environment.getExternalStorageDirectory().toString(),"/CSS");
				// The result of mkdir is ignored. If the folder is still missing, createNewFile in
				// the background task throws, and the error dialog appears.
				if(!ckdir.isDirectory())
					ckdir.mkdir();   
				String DATE = new SimpleDateFormat("yyyyMM").format(new Date());                		
				final File createFile = new File(Environment.getExternalStorageDirectory().toString(), "CSS/" + MEMBER + "-" + DATE + "-IOC-Hierarchy.pdf");
				boolean ckfile_exist = createFile.exists();
				if(ckfile_exist)
				{
					// An existing file only raises a toast. The flag is then cleared, so the
					// download below still runs and replaces the file.
					Toast.makeText(context, "File alreaady exist on [SDCARD]/CSS ...", Toast.LENGTH_LONG).show();					
					ckfile_exist = false;					
				}
				if(!ckfile_exist)
				{
					final ProgressDialog mProgressDialog1 = new ProgressDialog(context);
					mProgressDialog1.setMessage("Download file to [SDCARD]/CSS ...");
					mProgressDialog1.setCancelable(false);
					// The download starts from the show listener, so the non-cancelable dialog is
					// visible before any network work begins.
					mProgressDialog1.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface)
						{					
							Map<String,String> http_headers = new HashMap<String, String>();
							Map<String,String> http_form = new HashMap<String, String>();
							http_form.put("member", MEMBER);
							https css = new https();
							https.initCookie(COOKIES,domain__css);
							https.inBackground(new Callable<String>() {
							@Override
							public String call() throws Exception {
								// The URL is app_url, a single "/", and the path from the iochrc
								// field, with no "/../" step.
								HttpURLConnection conn = css.getConnection(app_url + "/" + fileIocHrcPDF , http_headers,http_form, null);
								InputStream IS = (InputStream) conn.getContent();
								BufferedInputStream bis = new BufferedInputStream(IS);
								// The whole file is collected in memory one byte at a time before
								// anything is written to disk.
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
								// Future.get rethrows any failure from call, wrapped in
								// ExecutionException, which sends control to the error dialog
								// below.
								answer.get();
								dialogInterface.dismiss(); 
								final ProgressDialog mProgressDialog1 = new ProgressDialog(context);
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
								// Failures in the download, the file calls or the write all end
								// with the same error dialog.
								dialogInterface.dismiss();
								final ProgressDialog mProgressDialog1 = new ProgressDialog(context);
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
				// Only errors raised before the background task starts, such as from the File
				// calls or the date format, reach this toast.
				Toast.makeText(context, "ERROR, Fail to save file...", Toast.LENGTH_LONG).show();
			}        			
		}
		else
			Toast.makeText(context, "ERROR, Fail to save file...", Toast.LENGTH_LONG).show();
    }
}
