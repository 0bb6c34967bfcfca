/*
 * Shows one member's PV detail for a chosen month. onCreate opens a progress dialog whose show
 * listener posts the member, sub-member and month position from the launching Intent to the
 * membpvdet1.php endpoint through the https helper, after setting up cookies from the Intent's
 * COOKIES list. The answer callback either sends the user to the login screen or parses the reply
 * as JSON. In the JSON case it fills labeled text views and appends rows from the "memdatapv"
 * array to a table. Any exception closes the dialog and shows a connection error toast.
 */
package com.callerel.android.css;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class ppvdetail extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.ppvdetail);
    	
    	ProgressDialog dialog = new ProgressDialog(this);
    	dialog.setMessage("Loading...");
    	// Not cancelable, so the screen stays blocked until the callback dismisses the dialog on
    	// the logout, success or error path.
    	dialog.setCancelable(false);
    	// The request starts only once the dialog is showing, and its answer fills the views on
    	// the main thread, so "Loading..." stays up until one of the dismiss calls below.
    	dialog.setOnShowListener(new DialogInterface.OnShowListener(){
    		@Override
    		public void onShow(DialogInterface dialog){
    				Map<String, String> http_headers = new HashMap<String, String>();
        			Map<String, String> http_form = new HashMap<String, String>();
        			// getStringExtra returns null when an extra is absent, so a missing value goes
        			// into the form as null.
        			http_form.put("member", getIntent().getStringExtra("MEMBER"));
        			http_form.put("dmember", getIntent().getStringExtra("MEMBERSUB"));
        			http_form.put("month_pos", getIntent().getStringExtra("MONTH_POSITION"));
        			
        			ArrayList<String> COOKIES = getIntent().getStringArrayListExtra("COOKIES");
        			// Called before postForm, with the cookie list handed over by the launching
        			// activity and the css domain string resource.
        			https.initCookie(COOKIES, getString(R.string.domain__css));
        			
        			https.postForm(getString(R.string.app_url)+"/membpvdet1.php", http_headers, http_form, new https.Answer(){
        			@Override
        			public void on(Future<String> answer){
    			try {
        			String https_response = answer.get();
        			
        			// A plain substring test on the raw reply, not a JSON lookup. It matches
        			// whenever both words appear anywhere in the text, even in different fields.
        			if(https_response.contains("LOGOUT") && https_response.contains("true")) {
        				Intent i = new Intent(ppvdetail.this, login.class);
        		    	i.putExtra("msg", "The connection is timeout...\nForce Logout...");
        		    	// The dialog is closed before leaving. finish() removes this screen, so
        		    	// Back from the login screen does not return here.
        		    	dialog.dismiss();
        		    	startActivity(i);
        		    	finish();
        			} else {
			        	// A non-JSON reply, or a missing key in any getString call below, throws
			        	// and goes to the catch block. Fields set before the failure keep their
			        	// text.
			        	JSONObject jdata = new JSONObject(https_response);
			    		
			    		TextView pvd_bonus_month = (TextView)findViewById(R.id.pvd_bonus_month);
			    		TextView pvd_code = (TextView)findViewById(R.id.pvd_code);
			    		TextView pvd_name = (TextView)findViewById(R.id.pvd_name);
			    		TextView pvd_reg_country = (TextView)findViewById(R.id.pvd_reg_country);
			    		TextView pvd_sponsor = (TextView)findViewById(R.id.pvd_sponsor);
			    		TextView pvd_sponsor_name = (TextView)findViewById(R.id.pvd_sponsor_name);
			    		TextView pvd_qstatus = (TextView)findViewById(R.id.pvd_qstatus);
			    		TextView pvd_agpv = (TextView)findViewById(R.id.pvd_agpv);
			    		TextView pvd_appv = (TextView)findViewById(R.id.pvd_appv);
			    		TextView pvd_dgpv = (TextView)findViewById(R.id.pvd_dgpv);
			    		TextView pvd_qsa = (TextView)findViewById(R.id.pvd_qsa);
			    		TextView pvd_qsd = (TextView)findViewById(R.id.pvd_qsd);
			    		TextView pvd_run_date = (TextView)findViewById(R.id.pvd_run_date);
			    		
		    			pvd_bonus_month.setText("Bonus Month : "+jdata.getString("bonus_month"));
		    			pvd_code.setText("Code : "+jdata.getString("code"));
		    			pvd_name.setText("Name : "+jdata.getString("name"));
		    			pvd_reg_country.setText("Registered Country : "+jdata.getString("registered_country"));
		    			pvd_sponsor.setText("Sponsor : "+jdata.getString("sponsor"));
		    			pvd_sponsor_name.setText("Sponsor Full Name : "+jdata.getString("sponsor_name"));
		    			pvd_qstatus.setText("Status : "+jdata.getString("qstatus"));
		    			pvd_agpv.setText("Last Processed Accu. GPV : "+jdata.getString("accu_gpv"));
		    			pvd_appv.setText("Accumulated Promotion PV : "+jdata.getString("accu_promopv"));
		    			pvd_dgpv.setText("DGPV : "+jdata.getString("dgpv"));
		    			pvd_qsa.setText("Number of QSA : "+jdata.getString("qsa"));
		    			pvd_qsd.setText("Number of QSD : "+jdata.getString("qsd"));
		    			pvd_run_date.setText("Pre-run Data As At : "+jdata.getString("pre_run_data_as_of_date"));
		    			
		    			JSONArray memdatapv = jdata.getJSONArray("memdatapv");
		    			TableLayout tl = (TableLayout) findViewById(R.id.detailPPVList);
		    			// One params object is shared by every cell. Weight 1 lets the three cells
		    			// in a row share its spare width.
		    			TableRow.LayoutParams textviewParams =  new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    			textviewParams.weight = 1;
		    			TableRow.LayoutParams trParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		    			
		    			if(memdatapv.length() > 0) {
		    				JSONArray arr_mem;
		    				TextView tv_col1;
		    				TextView tv_col2;
		    				TextView tv_col3;
		    				TableRow tr;
		    				// Each element must itself be an array of at least three values, for
		    				// example ["a","b","c"]. Anything shorter throws on getString(2).
		    				for(int i=0; i < memdatapv.length(); i++) {
		    					arr_mem = memdatapv.getJSONArray(i);
		    					
		    					tv_col1 = new TextView(ppvdetail.this);
		    					tv_col1.setText(arr_mem.getString(0));
		    					
		    					tv_col2 = new TextView(ppvdetail.this);
		    					tv_col2.setText(arr_mem.getString(1));
		    					
		    					tv_col3 = new TextView(ppvdetail.this);
		    					tv_col3.setText(arr_mem.getString(2));
		    					
		    					tr = new TableRow(ppvdetail.this);
		    					tr.addView(tv_col1, 0, textviewParams);
		    					tr.addView(tv_col2, 1, textviewParams);
		    					tr.addView(tv_col3, 2, textviewParams);
		    					// The index i+2 places rows after two children that the layout
		    					// must already hold. With three entries, the rows land at
		    					// positions 2, 3 and 4.
		    					tl.addView(tr, i+2, trParams);
		    				}
		    			} else {
		    				// An empty array gives one centered row with the no-data text at index
		    				// 2, the same slot the first data row would take.
		    				TextView tv_nodata = new TextView(ppvdetail.this);
		    				tv_nodata.setGravity(Gravity.CENTER_HORIZONTAL);
		    				tv_nodata.setText(R.string.txt_no_data);
		    				TableRow tr = new TableRow(ppvdetail.this);
		    				tr.addView(tv_nodata, 0, textviewParams);
		    				tl.addView(tr, 2, trParams);
		    			}
		    			
		    			// Dismissed only after all views and rows are filled, so the loading
		    			// dialog covers the whole rendering step.
		    			dialog.dismiss();
        			}
    			} catch (Exception e) {
    				// This also catches failures from answer.get(), so a failed request and a
    				// malformed reply both produce the same toast.
    				dialog.dismiss();
    				Toast.makeText(ppvdetail.this, getString(R.string.err_conn), Toast.LENGTH_LONG).show();
    			}
        			}
        			});
	        }
	    });
    	dialog.show();
	}
}
