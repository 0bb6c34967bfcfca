/*
 * Checks logging in and out against CssServer: an empty or refused pair, the intent extras that
 * carry the session to the menu, the figures the menu shows, and the timeout path once the server
 * has ended the session. Screens are built with Robolectric, and their outcome is read from
 * toasts, started intents and finishing state.
 */
package com.callerel.android.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	/**
	 * Shared by the other test classes to read a screen's TextView.
	 */
	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void emptyPasswordIsRefusedBeforeAnyRequest() {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		((EditText) screen.findViewById(R.id.edit_username)).setText("A001");
		// No idle() follows the click, so this toast comes from the check made before any request
		// is run.
		screen.findViewById(R.id.btn_login).performClick();
		assertEquals(screen.getString(R.string.err_login_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightPairOpensTheMenuAndWrongOneShowsTheServersMessage() {
		// The server answers a wrong password with LOGOUT true and a msg, which the screen shows
		// as a toast while staying open.
		login refused = logIn("A001", "wrong");
		assertEquals("Invalid member code or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(refused.isFinishing());
		assertNull(shadowOf(refused).getNextStartedActivity());

		login accepted = logIn("A001", "alice123");
		Intent menu = shadowOf(accepted).getNextStartedActivity();
		assertEquals(main_menu.class.getName(), menu.getComponent().getClassName());
		assertEquals("A001", menu.getStringExtra("MEMBER"));
		// 128 characters is the lowercase hex of a 64-byte HMAC-SHA512, which is how the server
		// makes the LOGIN cookie from the password and member code.
		assertEquals(128, menu.getStringExtra("LOGIN").length());
		// COOKIES holds name=value strings, and the LOGIN extra equals the value of the LOGIN
		// cookie in it.
		assertTrue(menu.getStringArrayListExtra("COOKIES").contains("LOGIN=" + menu.getStringExtra("LOGIN")));
		assertTrue(accepted.isFinishing());
	}

	@Test
	public void menuShowsTheFiguresTheServerComputed() {
		main_menu menu = openMenu("A001", "alice123");
		assertEquals("Alice Tan", text(menu, R.id.memname));
		assertEquals("A001", text(menu, R.id.memcode));
		assertEquals("PPV : 250", text(menu, R.id.memppv));
		// own 250 plus the current month's PV of the 14 members below
		assertEquals("PGPV : 1450", text(menu, R.id.mempgpv));
		// DGPV is PGPV less the member's own PV: 1450 - 250 = 1200.
		assertEquals("DGPV : 1200", text(menu, R.id.memdgpv));
		assertEquals("New Member(s) This Month : 3", text(menu, R.id.newmembmonth));
		assertEquals("QSA Line(s) : 1 ; ", text(menu, R.id.qsa_count));
		// The current month comes first, then the previous one. Countries keep the server's list
		// order, and mCountry is the member's own country.
		assertEquals(Arrays.asList("2026-12", "2026-11"), menu.getIntent().getStringArrayListExtra("MONTH_ARRLIST"));
		assertEquals(Arrays.asList("MY", "ID"), menu.getIntent().getStringArrayListExtra("COUNTRY_CODE"));
		assertEquals(Arrays.asList("Malaysia", "Indonesia"), menu.getIntent().getStringArrayListExtra("COUNTRY_NAME"));
		assertEquals("MY", menu.getIntent().getStringExtra("mCountry"));
	}

	@Test
	public void logoutEndsTheSessionOnTheServer() throws Exception {
		main_menu menu = openMenu("A001", "alice123");
		// Taken before logout so that the old session can be replayed afterwards.
		ArrayList<String> cookies = menu.getIntent().getStringArrayListExtra("COOKIES");
		menu.findViewById(R.id.logoutbtn).performClick();
		follow(menu, login.class);

		// initCookie replaces the store with the saved cookies for localhost. The server answers
		// LOGOUT true to a session it no longer holds, so this answer shows that logout removed
		// it.
		https.initCookie(cookies, "localhost");
		assertEquals("{\"LOGOUT\":true}", post("qsaqsd.php", "member", "A001"));
	}

	@Test
	public void menuOfAnEndedSessionGoesBackToLoginWithTheTimeout() throws Exception {
		login accepted = logIn("A002", "ben123");
		// Ending the session between login and opening the menu gives the menu's first request the
		// LOGOUT answer; the menu then finishes and starts login.
		endSession();

		main_menu menu = follow(accepted, main_menu.class);
		assertTrue(menu.isFinishing());
		follow(menu, login.class);
		assertEquals(TIMEOUT, ShadowToast.getTextOfLatestToast());
	}
}
