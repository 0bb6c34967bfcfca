/*
 * Lets a member sign in. The button first checks that both fields are filled. It then shows a
 * blocking progress dialog and, once that dialog is on screen, posts the login form to app_url
 * plus /login_120907.php through the https helper. The JSON answer decides the outcome: LOGOUT
 * true or a missing LOGIN cookie shows the server's msg or a no-match text. Otherwise the LOGIN
 * cookie must equal generateHMAC(password, username) before main_menu starts with LOGIN, MEMBER
 * and the cookie list. A msg extra on the incoming intent, as main_menu sends on a forced logout,
 * is shown as a toast.
 */
package com.callerel.android.css;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class login extends Activity {
	
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.login );
		
		/* check intent contains msg */
		if ( getIntent().getStringExtra ( "msg" ) != null ) {
			Toast.makeText ( this, getIntent().getStringExtra ( "msg" ), Toast.LENGTH_LONG ).show ();
		}
		
		/* to handle the logic requirement for button: btn_login */
		Button btn_login = ( Button ) findViewById ( R.id.btn_login );
		btn_login.setOnClickListener (
			new View.OnClickListener () {
				@Override
				public void onClick ( View v ) {
					final EditText edit_username = ( EditText ) findViewById ( R.id.edit_username );
					final EditText	edit_password = ( EditText ) findViewById ( R.id.edit_password );
					
					/* to get the value of edit_username/edit_password and verify its' value */
					if ( edit_password.getText().toString().compareTo ( "" ) == 0 || edit_username.getText().toString().compareTo ( "" ) == 0 ) {
						Toast.makeText ( v.getContext(), getString ( R.string.err_login_empty ), Toast.LENGTH_SHORT ).show ();
					} else {
						ProgressDialog mProgressDialog1 = new ProgressDialog ( v.getContext() );
						mProgressDialog1.setMessage ( "Login processing..." );
						// Not cancelable, so the user cannot close it while the request is out;
						// only the dismiss calls below close it.
						mProgressDialog1.setCancelable ( false );
						mProgressDialog1.setOnShowListener(
							new DialogInterface.OnShowListener () {
								@Override
								public void onShow ( DialogInterface dialog ) {
									// The request runs on the request thread and its answer is read
									// on the main thread, so the progress dialog stays up until the
									// dismiss at the end, whatever the outcome.
									try {
										/* create generic blank headers and post_data parameters */
										Map<String, String> http_headers = new HashMap<String, String>();
										Map<String, String> http_form = new HashMap<String, String>();
										
										/* read all edittext */
										EditText edit_username = ( EditText ) findViewById ( R.id.edit_username );
										EditText edit_password = ( EditText ) findViewById ( R.id.edit_password );
										
										/* login form fields */
										http_form.put ( "loginname", edit_username.getText().toString() );
										http_form.put ( "txt_passwd", edit_password.getText().toString() );
										
											https.clearCookie(); 	/* clean the cookie before login */
											https.postForm ( (getString(R.string.app_url)+"/login_120907.php"), http_headers, http_form, new https.Answer () {
											@Override
											public void on ( Future<String> answer ) {
										try {
											String https_response = answer.get ();
											JSONObject jsonLogin = new JSONObject ( https_response );

											boolean LOGOUT = jsonLogin.getBoolean ( "LOGOUT" );
											String LOGIN = https.cookies.get ( "LOGIN" );
											// The password is the HMAC key and the username is the
											// data, so the cookie must be the lowercase hex
											// HmacSHA512 of the username keyed by this password.
											String mHMAC = generateHMAC ( edit_password.getText().toString(), edit_username.getText().toString() );
											
											// A missing LOGIN cookie or LOGOUT true means
											// rejection, and the server's msg is preferred over
											// the generic text. getBoolean throws when LOGOUT is
											// absent, which lands in the catch below as a
											// connection error.
											if ( LOGIN == null || LOGOUT ) {
												if ( jsonLogin.optString ( "msg", null ) != null ) {
													Toast.makeText ( login.this, jsonLogin.getString ( "msg" ), Toast.LENGTH_LONG ).show ();
												} else {
													Toast.makeText ( login.this, getString ( R.string.err_login_no_match ), Toast.LENGTH_LONG ).show ();
												}
											} else {
												// When the cookie and the HMAC differ, neither
												// branch acts: no message appears, no screen opens,
												// and the dialog is just dismissed.
												if ( LOGIN.compareTo ( mHMAC ) == 0 ) {
													Intent intent = new Intent ( login.this, main_menu.class );
													intent.putExtra ( "LOGIN", LOGIN );
													intent.putExtra ( "MEMBER", edit_username.getText().toString() );
													// COOKIES carries https.cookies as a string list,
													// which main_menu later hands back to
													// https.initCookie.
													intent.putStringArrayListExtra ( "COOKIES", https.putExtra ( https.cookies ) );
													startActivity ( intent );
													// finish removes login from the back stack, so Back
													// from main_menu does not return here.
													login.this.finish();
												}
											}
										} catch ( Exception e ) {
											Toast.makeText ( login.this, getString ( R.string.err_conn ), Toast.LENGTH_LONG ).show ();
										}
										// Reached on every outcome of the answer, including the
										// caught failure above.
										dialog.dismiss();
											}
											} );
									} catch ( Exception e ) {
										Toast.makeText ( login.this, getString ( R.string.err_conn ), Toast.LENGTH_LONG ).show ();
										dialog.dismiss();
									}
								}
							}
						);
						mProgressDialog1.show();
					}
				}
			}
		);
	}
	
	/**
	 * Returns the HmacSHA512 of data keyed by key as lowercase hex, 128 characters for the 64-byte
	 * digest. It returns an empty string if any of the three caught exceptions occurs.
	 */
	private String generateHMAC ( String key, String data ) {
		String result="";
		
		try {
			SecretKeySpec secretKey = new SecretKeySpec ( key.getBytes ( "UTF-8" ), "HmacSHA512" );
			Mac mac = Mac.getInstance ( "HmacSHA512" );
			mac.init ( secretKey );
			
			byte[] hmacData = mac.doFinal ( data.getBytes ( "UTF-8" ) );
			final char[] hexCode = "0123456789ABCDEF".toCharArray();
			StringBuilder r = new StringBuilder ( hmacData.length * 2 );
			for ( byte b : hmacData ) {
				// Each byte gives two hex digits, high nibble first. The mask keeps the sign
				// extension of negative bytes out, so 0xA3 (-93) gives indexes 10 then 3, that is
				// A3.
				r.append ( hexCode[ ( b >> 4 ) & 0xF ] );
				r.append ( hexCode[ ( b & 0xF ) ] );
			}
			// The uppercase table is lowercased with a fixed locale, so A3 becomes a3 whatever the
			// device locale is.
			result = r.toString().toLowerCase ( Locale.US );
		} catch ( NoSuchAlgorithmException e ) {
		} catch ( InvalidKeyException e ) {
		} catch ( UnsupportedEncodingException e ) {
		}
		
		return result;
	}
}
