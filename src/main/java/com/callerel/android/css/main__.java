/*
 * Screen with two buttons that each open a list screen, gpvlist or ppvlist, passing on the LOGIN
 * and MEMBER extras it was started with. Unlike main_menu, it sets no COOKIES extra and uses plain
 * startActivity, so no result comes back to it.
 */
package com.callerel.android.css;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class main__ extends Activity {	
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.main__ );
		
		/* to handle the logic requirement for button: gpvbtn */
		Button gpvbtn = ( Button ) findViewById ( R.id.gpvbtn );
		gpvbtn.setOnClickListener (
			new View.OnClickListener () {
				@Override
				public void onClick ( View v ) {
					Intent intent = new Intent ( main__.this, gpvlist.class );
					// getStringExtra gives null when this screen's intent lacks the extra, and
					// that null is forwarded as is.
					intent.putExtra ( "LOGIN", getIntent().getStringExtra ( "LOGIN" ) );
					intent.putExtra ( "MEMBER", getIntent().getStringExtra ( "MEMBER" ) );
					startActivity(intent);
				}
			}
		);

		/* to handle the logic requirement for button: ppvbtn */
		Button ppvbtn = ( Button ) findViewById ( R.id.ppvbtn );
		ppvbtn.setOnClickListener (
			new View.OnClickListener () {
				@Override
				public void onClick ( View v ) {
					Intent intent = new Intent ( main__.this, ppvlist.class );
					intent.putExtra ( "LOGIN", getIntent().getStringExtra ( "LOGIN" ) );
					intent.putExtra ( "MEMBER", getIntent().getStringExtra ( "MEMBER" ) );
					startActivity(intent);
				}
			}
		);
	}
}
