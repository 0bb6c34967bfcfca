/*
 * Checks the bonus statement list and the IOC hierarchy download against the CssServer that
 * AppTest starts for each test. Each test logs in, opens a screen from the menu, runs the requests
 * and main-thread work with idle(), and then reads the outcome. The outcome is read from the
 * views, the toasts, the latest progress dialog and the files saved under CSS/ on external
 * storage.
 */
package com.callerel.android.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BonusTest extends AppTest {

	/**
	 * Presses bonusbtn and lets the requests it starts finish, then builds the bonuslist that the
	 * menu started, from that same intent.
	 */
	static bonuslist openBonusList(main_menu menu) {
		menu.findViewById(R.id.bonusbtn).performClick();
		idle();
		return follow(menu, bonuslist.class);
	}

	static LinearLayout months(bonuslist screen) {
		return (LinearLayout) screen.findViewById(R.id.listmonth_ll);
	}

	/**
	 * The cast throws ClassCastException if the latest dialog is not a ProgressDialog; the
	 * download outcomes are reported through that dialog's message.
	 */
	static String dialogMessage() {
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so the PDF's bytes survive as text for the startsWith
	 * and contains checks. The assert message names the path when no file is there.
	 */
	static String saved(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "CSS/" + name);
		assertTrue(file.getPath(), file.isFile());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void statementsStandUnderTheirCountryInSortedOrder() {
		LinearLayout months = months(openBonusList(openMenu("A001", "alice123")));
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < months.getChildCount(); i++) {
			TextView view = (TextView) months.getChildAt(i);
			// Buttons are bracketed and headers are not, which tells the two apart in the expected
			// string. Child 0 is the Indonesia header and child 1 its month; child 2 is the
			// Malaysia header and children 3 and 4 its months.
			shown.append(view instanceof Button ? "[" + view.getText() + "]" : view.getText());
		}
		assertEquals("Indonesia[2026-11]Malaysia[2026-10][2026-11]", shown.toString());
	}

	@Test
	public void tappedMonthSavesTheStatementPdf() throws Exception {
		// Marks external storage as mounted; tappedMonthWithoutSdCardFailsToSave leaves the state
		// as Robolectric sets it and expects the failure toast instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Child 3 is Malaysia's 2026-10 button, so the saved name joins the member code and that
		// month.
		months(openBonusList(openMenu("A001", "alice123"))).getChildAt(3).performClick();
		idle();
		assertEquals("Download file complete, Please check on [SDCARD]/CSS ...", dialogMessage());
		String pdf = saved("A001-2026-10.pdf");
		assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(Bonus Statement 2026-10)") && pdf.contains("(A001 Alice Tan)"));
	}

	@Test
	public void tappedMonthWithoutSdCardFailsToSave() {
		// Child 1 is Indonesia's 2026-11 button.
		months(openBonusList(openMenu("A001", "alice123"))).getChildAt(1).performClick();
		idle();
		assertEquals("ERROR, Fail to save file...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void iocHierarchyIsSavedOrSaidToBeMissing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openMenu("A001", "alice123").findViewById(R.id.iochrcbtn).performClick();
		idle();
		assertEquals("Download file complete, Please check on [SDCARD]/CSS ...", dialogMessage());
		// The file name carries the year and month of today's date, so the expected name is built
		// with the same yyyyMM format.
		String pdf = saved("A001-" + new SimpleDateFormat("yyyyMM").format(new Date()) + "-IOC-Hierarchy.pdf");
		assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(A001 Alice Tan)") && pdf.contains("(Gen 4: A015 Omar Ali)"));

		// For a member with no direct downline, the server's ioc_hrc.php answers count 0, and the
		// app reports that with this message.
		openMenu("A012", "lina123").findViewById(R.id.iochrcbtn).performClick();
		idle();
		assertEquals("No IOC Hierarchy is Found !!", dialogMessage());
	}

	@Test
	public void endedSessionClosesTheListAndReturnsToLoginWithTheTimeout() throws Exception {
		main_menu menu = openMenu("A001", "alice123");
		// Ends the cookie store's session before the list loads, so the list's first request gets
		// the server's LOGOUT answer.
		endSession();
		forcedOutOfList(menu, R.id.bonusbtn, bonuslist.class);
		assertEquals(TIMEOUT, ShadowToast.getTextOfLatestToast());
	}
}
