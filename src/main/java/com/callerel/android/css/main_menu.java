/*
 * Member home screen: it loads the member's detail, shows it in text views and launches list
 * screens, with its own launching intent acting as the store shared by all handlers. On create,
 * the detail comes either from an HTTPS_RESPONSE extra or from a post to qsaqsd.php whose answer
 * is written back as that extra. Both paths end in getMembDetail, which fills the views and saves
 * the month, country and PPV status extras. The ppv button needs MONTH_ARRLIST from that step and
 * opens a month filter dialog whose choice picks ppvlist or gpvlist. A RESULT_OK reply from any
 * list returns to login, as do the logout button and a LOGOUT flag in the detail.
 */
package com.callerel.android.css;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class main_menu extends Activity {

	/**
	 * Reassigned by each button and by getMembDetailhttp. Each one's work runs in its onShow
	 * listener, so the dialog is on screen before that work starts.
	 */
	private ProgressDialog mProgressDialog1;

	/**
	 * Id passed to showDialog, for which onCreateDialog builds the month filter. The platform
	 * calls onCreateDialog only the first time an id is shown, so the spinner keeps the month list
	 * present at that moment.
	 */
	private static final int DIALOG_FILTER = 0;
	/**
	 * Request code for every list screen started here; onActivityResult takes a RESULT_OK answer
	 * to it as a logout.
	 */
	private static final int LIST_REQUEST = 1;
	
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.main_menu );
		
		/* to handle the logic requirement for button: gpvbtn */
		Button gpvbtn = ( Button ) findViewById ( R.id.gpvbtn );
		gpvbtn.setOnClickListener (
			new View.OnClickListener () {
				@Override
				public void onClick ( View v ) {
					mProgressDialog1 = new ProgressDialog ( v.getContext() );
					mProgressDialog1.setMessage ( "Loading..." );
					mProgressDialog1.setOnShowListener(
						new DialogInterface.OnShowListener () {
							@Override
							public void onShow ( DialogInterface dialog ) {
								Intent intent = new Intent ( main_menu.this, gpvlist.class );
								// Cookies come from the shared https.cookies, not from this
								// intent's COOKIES extra.
								ArrayList<String> COOKIES = https.putExtra ( https.cookies  );
								intent.putStringArrayListExtra ( "COOKIES", COOKIES );
								intent.putExtra ( "MEMBER", getIntent().getStringExtra ( "MEMBER" ) );
								
								// This progress dialog only covers building the intent and is
								// closed before the list screen starts.
								dialog.dismiss();
								startActivityForResult(intent, LIST_REQUEST );
							}
						}
					);
					mProgressDialog1.show();
				}
			}
		);

		/* to handle the logic requirement for button: ppvbtn */
		Button ppvbtn = ( Button ) findViewById ( R.id.ppvbtn );
		ppvbtn.setOnClickListener (
			new View.OnClickListener () {
				@Override
				public void onClick ( View v ) {					
					// The month list comes with the member detail; without it there is no
					// filter to show.
					if ( getIntent().getStringArrayListExtra ( "MONTH_ARRLIST" ) == null ) {
						Toast.makeText ( main_menu.this, getString(R.string.err_conn), Toast.LENGTH_LONG ).show ();
						return;
					}
					/* show dialog for filter */
					showDialog ( DIALOG_FILTER );
				}
			}
		);
		
		/* to handle the logic requirement for button: bonusbtn */
		Button bonusbtn = ( Button ) findViewById ( R.id.bonusbtn );
		bonusbtn.setOnClickListener (
			new View.OnClickListener () {
				@Override
				public void onClick ( View v ) {
 					mProgressDialog1 = new ProgressDialog ( v.getContext() );
					mProgressDialog1.setMessage ( "Loading..." );
					mProgressDialog1.setOnShowListener(
						new DialogInterface.OnShowListener () {
							@Override
							public void onShow ( DialogInterface dialog ) {
								Intent intent = new Intent ( main_menu.this, bonuslist.class );
								// Cookies come from the shared https.cookies, the same way as
								// the gpv button.
								ArrayList<String> COOKIES = https.putExtra ( https.cookies  );
								intent.putStringArrayListExtra ( "COOKIES", COOKIES );
								intent.putExtra ( "MEMBER", getIntent().getStringExtra ( "MEMBER" ) );
								
								dialog.dismiss();
								startActivityForResult(intent, LIST_REQUEST );
							}
						}
					);
					mProgressDialog1.show();
				}
			}
		);
		
		/* to handle the logic requirement for button: iochrcbtn */
		Button iochrcbtn = ( Button ) findViewById ( R.id.iochrcbtn );
		iochrcbtn.setOnClickListener (
			new View.OnClickListener () {
				@Override
				public void onClick ( View v ) {
					// The new iochrc is not kept here; it receives the base URL, the cookie
					// domain, and this screen's COOKIES and MEMBER extras.
					new iochrc ( v.getContext(), getString(R.string.app_url), getString(R.string.domain__css), getIntent().getStringArrayListExtra("COOKIES"), getIntent().getStringExtra("MEMBER") );
				}
			}
		);
		
		/* to handle the logic requirement for button: logoutbtn */
		Button logoutbtn = ( Button ) findViewById ( R.id.logoutbtn );
		logoutbtn.setOnClickListener (
			new View.OnClickListener () {
				@Override
				public void onClick ( View v ) {
					try {
						/* create generic blank headers and post_data parameters */
						Map<String, String> http_headers = new HashMap<String, String>();
						Map<String, String> http_form = new HashMap<String, String>();
						
						/* logout request */
						http_form.put ( "LOGOUT", "true" );
						
						ArrayList<String> COOKIES = getIntent().getStringArrayListExtra ( "COOKIES" );
						// Hands this screen's COOKIES extra, the list that login built from
						// https.cookies, to https together with the domain__css domain before the
						// post.
						https.initCookie ( COOKIES, getString(R.string.domain__css) );
						// The logout response is ignored. Any exception is swallowed, and the user
						// goes back to login regardless, while the request runs on its thread.
						https.postForm ( (getString(R.string.app_url)+"/login_120907.php"), http_headers, http_form, new https.Answer () {
							@Override
							public void on ( Future<String> answer ) {
							}
						} );
					} catch ( Exception e ) {
					}
					
					// No msg extra is set, so login shows no toast; MEMBER is empty and COOKIES is
					// null for the next sign-in.
					Intent intent = new Intent ( main_menu.this, login.class );
					intent.putStringArrayListExtra ( "COOKIES", null );
					intent.putExtra ( "MEMBER", "" );
					startActivity ( intent );
					main_menu.this.finish();
				}
			}
		);
		
		// An HTTPS_RESPONSE extra means the detail is already at hand. Otherwise it is fetched,
		// and getMembDetailhttp stores the answer as that extra before calling getMembDetail.
		if ( getIntent().getStringExtra ( "HTTPS_RESPONSE" ) == null ) {
			getMembDetailhttp ();
		} else {
			getMembDetail ();
		}
	}
	
	/* to get Member detail from json data */
	private void getMembDetail () {
		try {
			String https_response = getIntent().getStringExtra ( "HTTPS_RESPONSE" );
			
			if ( https_response != null ) {
				JSONObject jsonLogout = new JSONObject ( https_response );
				boolean logout = false;
				
				// A missing or non-boolean LOGOUT counts as not logged out.
				try {
					logout = jsonLogout.getBoolean ( "LOGOUT" );
				} catch ( Exception e ) {
				}
				
				if ( logout ) {
					Intent intent = new Intent ( main_menu.this, login.class );
					intent.putStringArrayListExtra ( "COOKIES", null );
					intent.putExtra ( "MEMBER", "" );
					// login shows this msg as a long toast when it starts.
					intent.putExtra ( "msg", "The connection is timeout...\nForce Logout..." );
					startActivity ( intent );
					main_menu.this.finish();
				} else {
					JSONObject jsonMember = new JSONObject ( https_response );
					
					/* condition: qsa / qsd */ 
					TextView status_qsa_qsd = ( TextView ) findViewById ( R.id.memstatus_qsa_qsd );
					status_qsa_qsd.setText ( getString ( R.string.txt_status_qsa_qsd ) + jsonMember.getString ( "qstatus" ) );
					
					/* qsa count */
					TextView qsa_count = ( TextView ) findViewById ( R.id.qsa_count );
					qsa_count.setText ( "QSA Line(s) : " + jsonMember.getString ( "dlqsa" ) + " ; " );
					
					/* qsd count */
					TextView qsd_count = ( TextView ) findViewById ( R.id.qsd_count );
					qsd_count.setText ( "QSD Line(s) : " + jsonMember.getString ( "dlqsd" ) );

					/* member code */
					TextView memcode = ( TextView ) findViewById ( R.id.memcode );
					memcode.setText ( jsonMember.getString ( "memcode" ) );

					/* member name */
					TextView memname = ( TextView ) findViewById ( R.id.memname );
					memname.setText ( jsonMember.getString ( "memname" ) );
					
					/* new memb of the month */
					TextView newmembmonth = ( TextView ) findViewById ( R.id.newmembmonth );
					newmembmonth.setText ( getString ( R.string.txt_newmembmonth ) + jsonMember.getString ( "countnewmemb" ) );
					
					/* count PPV */
					TextView memppv = ( TextView ) findViewById ( R.id.memppv );
					memppv.setText ( getString ( R.string.txt_ppv ) + jsonMember.getString ( "ppv" ) );
					
					/* count DGPV */
					TextView memdgpv = ( TextView ) findViewById ( R.id.memdgpv );
					memdgpv.setText ( getString ( R.string.txt_dgpv ) + jsonMember.getString ( "dgpv" ) );
					
					/* count PGPV */
					TextView mempgpv = ( TextView ) findViewById ( R.id.mempgpv );
					mempgpv.setText ( getString ( R.string.txt_pgpv ) + jsonMember.getString ( "pgpv" ) );

					/* last run time */
					TextView preruntime = ( TextView ) findViewById ( R.id.preruntime );
					preruntime.setText ( getString ( R.string.txt_preruntime ) + jsonMember.getString ( "pv_run_time" ));
					
					/* Save the month status to intent */
					getIntent().putExtra ( "PPV_PREV_MONTH_STATUS", jsonMember.getBoolean ( "ppv_prev_month_status" ) );
					
					/* Save the filter_list->month_List to intent */
					JSONObject month_list_json = jsonMember.getJSONObject ( "month_list" );
					ArrayList<String> month_arrlist = new ArrayList<String> ();
					
					// Reads keys 0 and 1 of month_list. The first month is always kept, and the
					// second only if it differs and ppv_prev_month_status is true. With months A
					// and B and status false the list is [A]; with status true it is [A, B]; with
					// A twice it is [A]. A non-string value fails the cast and ends in the
					// err_conn toast.
					for ( int ll = 0; ll < 2; ll++ ) {
						String month = ( String ) month_list_json.get ( String.valueOf ( ll ) );
						
						if ( month_arrlist.size() == 0 ) {
							month_arrlist.add ( ll, month );
						} else {
							if ( ! month_arrlist.contains ( month ) && jsonMember.getBoolean ( "ppv_prev_month_status" ) ) {
								month_arrlist.add ( ll, month );
							}
						}
					}
					getIntent().putStringArrayListExtra ( "MONTH_ARRLIST", month_arrlist );

					/* Save personal preference to intent */
					/* mCountry; the member's country code */
					getIntent().putExtra ( "mCountry", jsonMember.getString ( "country_pv" ) );
					/* COUNTRY_CODE / COUNTRY_NAME; code mapping to country */
					JSONArray country_list_json = jsonMember.getJSONArray ( "country_list" );
					ArrayList<String> ctrcode_arrlist = new ArrayList<String> ();
					ArrayList<String> country_arrlist = new ArrayList<String> ();
					int ll = 0;

					// country_list is an array of [code, name] pairs. Codes are deduplicated
					// keeping the first name, and ll tracks the last index so both lists stay
					// aligned: [[X,Xa],[Y,Ya],[X,Xb]] gives codes [X, Y] and names [Xa, Ya].
					for ( int it = 0; it < country_list_json.length(); it++ ) {
						JSONArray country_json = country_list_json.getJSONArray ( it );
						String code = country_json.getString ( 0 );
						String name = country_json.getString ( 1 );
						
						if ( country_arrlist.size() == 0 ) {
							ctrcode_arrlist.add ( ll, code );
							country_arrlist.add ( ll, name );
						} else {
							if ( ! ctrcode_arrlist.contains ( code ) ) {
								ll++;
								ctrcode_arrlist.add ( ll, code );
								country_arrlist.add ( ll, name );
							}
						}
					}
					getIntent().putStringArrayListExtra ( "COUNTRY_CODE", ctrcode_arrlist );
					getIntent().putStringArrayListExtra ( "COUNTRY_NAME", country_arrlist );
				}
			}
		} catch ( Exception e ) {
			Toast.makeText ( this, getString(R.string.err_conn), Toast.LENGTH_LONG ).show ();
		}
	}
	
	/* to get Member detail from http post */
	private void getMembDetailhttp () {
		mProgressDialog1 = new ProgressDialog ( this );
		mProgressDialog1.setMessage ( "Loading..." );
		// Not cancelable, so the screen stays blocked until the answer is handled.
		mProgressDialog1.setCancelable ( false );
		mProgressDialog1.setOnShowListener(
			new DialogInterface.OnShowListener () {
				@Override
				public void onShow ( DialogInterface dialog ) {
						/* create generic blank headers and post_data parameters */
						Map<String, String> http_headers = new HashMap<String, String>();
						Map<String, String> http_form = new HashMap<String, String>();

						/* member detail request */
						http_form.put ( "member", getIntent().getStringExtra ( "MEMBER" ) );
						
						ArrayList<String> COOKIES = getIntent().getStringArrayListExtra ( "COOKIES" );
						https.initCookie ( COOKIES, getString(R.string.domain__css) );
						https.postForm ( (getString(R.string.app_url)+"/qsaqsd.php"), http_headers, http_form, new https.Answer () {
						@Override
						public void on ( Future<String> answer ) {
					try {
						String https_response = answer.get ();
						// Stored on this activity's intent because getMembDetail reads only that
						// extra.
						getIntent().putExtra ( "HTTPS_RESPONSE", https_response );
						getMembDetail ();
						
						dialog.dismiss();
					} catch ( Exception e ) {
						// A failure in answer.get lands here; getMembDetail catches its own
						// errors, so those do not reach this catch.
						dialog.dismiss();
						Toast.makeText ( main_menu.this, getString(R.string.err_conn), Toast.LENGTH_LONG ).show ();
					}					
						}
						} );
				}
			}
		);
		mProgressDialog1.show();
	}
	
	@Override
	protected Dialog onCreateDialog ( int id ) {
		Dialog dialog = null;
		
		switch ( id ) {
			case DIALOG_FILTER:
				View viewFilter = LayoutInflater.from ( this ).inflate ( R.layout.ppvlist_month, null );
				Spinner month_list = ( Spinner ) viewFilter.findViewById ( R.id.ppv_menu_month );
				
				/* spinner for month */
				ArrayAdapter<String>month_list_adapter  = new ArrayAdapter<String> ( this, android.R.layout.simple_spinner_item, getIntent().getStringArrayListExtra("MONTH_ARRLIST") );
				month_list_adapter.setDropDownViewResource ( android.R.layout.simple_spinner_dropdown_item );
				month_list.setAdapter ( month_list_adapter );
				
				dialog = new AlertDialog.Builder ( this )
					.setTitle ( R.string.txt_filter_option )
					.setView ( viewFilter )
					.setPositiveButton ( "Ok",
						new DialogInterface.OnClickListener () {
							@Override
							public void onClick ( DialogInterface dialog, int whichButton ) {
								/* previous month without PPV status falls back to the GPV list */
								Intent intent = new Intent ( main_menu.this, ppvlist.class );
								// ppvlist is used unless a later month is chosen while
								// PPV_PREV_MONTH_STATUS is false. The default false here and the
								// default true below matter only if the extra is absent, and
								// getMembDetail saves it before MONTH_ARRLIST, which the ppv
								// button requires.
								if ( month_list.getSelectedItemPosition() > 0 && 
										! getIntent().getBooleanExtra ( "PPV_PREV_MONTH_STATUS", false ) ) {
									intent = new Intent ( main_menu.this, gpvlist.class );
								}
								ArrayList<String> COOKIES = getIntent().getStringArrayListExtra ( "COOKIES" );
								intent.putStringArrayListExtra ( "COOKIES", COOKIES );
								intent.putExtra ( "MEMBER", getIntent().getStringExtra ( "MEMBER" ) );
								
								// Country preferences and month data are forwarded for the first
								// month or when the prior-month PPV status is true; otherwise the
								// intent carries only COOKIES and MEMBER.
								if ( month_list.getSelectedItemPosition() == 0 || getIntent().getBooleanExtra ( "PPV_PREV_MONTH_STATUS", true ) ) {
									/* Personal Preference */
									intent.putExtra ( "mCountry", getIntent().getStringExtra( "mCountry" ) );
									intent.putStringArrayListExtra ( "COUNTRY_CODE", getIntent().getStringArrayListExtra ( "COUNTRY_CODE" ) );
									intent.putStringArrayListExtra ( "COUNTRY_NAME", getIntent().getStringArrayListExtra ( "COUNTRY_NAME" ) );
									/* Available Month/Year */
									intent.putExtra ( "PPV_PREV_MONTH_STATUS", getIntent().getBooleanExtra ( "PPV_PREV_MONTH_STATUS", false ) );
									intent.putStringArrayListExtra ( "MONTH_ARRLIST", getIntent().getStringArrayListExtra ( "MONTH_ARRLIST" ) );
									// MONTH is the chosen month text, and MONTH_POSITION is its
									// index in MONTH_ARRLIST.
									intent.putExtra ( "MONTH", getIntent().getStringArrayListExtra ( "MONTH_ARRLIST" ).get ( month_list.getSelectedItemPosition() ) );
									intent.putExtra ( "MONTH_POSITION", month_list.getSelectedItemPosition() );
								}
								// LIST_REQUEST lets onActivityResult turn a RESULT_OK from either
								// list into a logout.
								startActivityForResult ( intent, LIST_REQUEST );
							}
						}
					)
					.setNegativeButton ( "Cancel",
						new DialogInterface.OnClickListener () {
							@Override
							public void onClick ( DialogInterface dialog, int whichButton ) {								
								/* User clicked cancel */
							}
						}
					)
					.create();
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
		// RESULT_OK from a list screen means logout. Go back to login with COOKIES and MEMBER
		// cleared, carrying the msg extra of the list screen's result.
		if  ( requestCode == LIST_REQUEST ) {
			if ( resultCode == Activity.RESULT_OK ) {
				Intent intent = new Intent ( main_menu.this, login.class );
				intent.putStringArrayListExtra ( "COOKIES", null );
				intent.putExtra ( "MEMBER", "" );
				intent.putExtra ( "msg", data.getStringExtra ( "msg" ) );
				startActivity ( intent );
				main_menu.this.finish();
			}
		}
	}
}
