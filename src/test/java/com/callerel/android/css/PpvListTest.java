/*
 * Checks the PPV list and the member detail screen. Covered are the month dialog that opens the
 * list, the filter and search dialogs, and tapping a row to open its detail. Also covered are the
 * failure paths when the member detail did not load or the session has ended. The helpers drive
 * each AlertDialog through its views and Ok button, then run requests and main-thread work with
 * idle() before reading the results.
 */
package com.callerel.android.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PpvListTest extends AppTest {

	/** The texts of the list's row at the position, drawn by its adapter. */
	static String draw(ListView list, int position) {
		// Unlike GpvListTest.draw, it shows DGPV and leaves out generation, name and accumulated
		// PV.
		View item = list.getAdapter().getView(position, null, list);
		idle();
		return GpvListTest.row(item, R.id.txt_memcode) + "|" + GpvListTest.row(item, R.id.txt_ppv) + "|" + GpvListTest.row(item, R.id.txt_gpv) + "|" + GpvListTest.row(item, R.id.txt_dgpv);
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses ppvbtn and returns the month dialog. */
	static AlertDialog monthDialog(main_menu menu) {
		menu.findViewById(R.id.ppvbtn).performClick();
		// The dialog is read right after the click, without idle(), so whatever the click shows
		// must appear at once.
		return latestDialog();
	}

	/** Presses the dialog's Ok and runs what follows. */
	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static ppvlist openPpvList(String member, String password, int month) {
		main_menu menu = openMenu(member, password);
		AlertDialog dialog = monthDialog(menu);
		((Spinner) dialog.findViewById(R.id.ppv_menu_month)).setSelection(month);
		// The month spinner's position picks the month, 0 the current one and 1 the previous, as
		// previousMonthIsOfferedOnlyWhenItsStatusIsTrue shows.
		ok(dialog);
		return follow(menu, ppvlist.class);
	}

	@Test
	public void firstMonthOpensThatMonthsRowsOfTheMembersCountry() {
		ppvlist screen = openPpvList("A001", "alice123", 0);
		ListView list = screen.getListView();
		assertEquals("Pre-run Data As at : 2026-12-15 23:00:00", LoginTest.text(screen, R.id.ppvlist_run_time));
		// the 8 members below A001 in Malaysia, A001's country
		assertEquals(8, list.getAdapter().getCount());
		// DGPV 420 is Personal GPV 600 less the own 180.
		assertEquals("Member : A002|Current Month Pern. PPV : 180|Personal GPV : 600|DGPV : 420", draw(list, 0));
	}

	@Test
	public void previousMonthIsOfferedOnlyWhenItsStatusIsTrue() {
		main_menu closed = openMenu("A003", "citra123");
		// A003's country has its previous month closed, so the spinner holds just the current
		// month.
		assertEquals(1, ((Spinner) monthDialog(closed).findViewById(R.id.ppv_menu_month)).getAdapter().getCount());

		// Position 1 gives A002's 2026-11 figures, 200 and 620; the detail table lists the same
		// pair for that month, against 180 and 600 for 2026-12.
		ListView list = openPpvList("A001", "alice123", 1).getListView();
		assertEquals("Member : A002|Current Month Pern. PPV : 200|Personal GPV : 620|DGPV : 420", draw(list, 0));
	}

	@Test
	public void filterNarrowsTheListToWhatTheDataSays() {
		ppvlist screen = openPpvList("A001", "alice123", 0);
		shadowOf(screen).clickMenuItem(R.id.ppvlist_filter_option);
		AlertDialog dialog = latestDialog();
		((Spinner) dialog.findViewById(R.id.ppv_menu_country)).setSelection(0);
		((EditText) dialog.findViewById(R.id.timepicker_input)).setText("2");
		((Spinner) dialog.findViewById(R.id.ppv_menu_filter_by)).setSelection(2);
		// The generation is typed into the picker's field, which NumberPicker.getCurrent reads and
		// clamps to its range.
		ok(dialog);
		// of A006, A008 and A009, the second generation in Malaysia, only A009 has no PV
		ListView list = screen.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Member : A009|Current Month Pern. PPV : 0|Personal GPV : 0|DGPV : 0", draw(list, 0));
	}

	/** Searches by the option's position in txtarr_ppv_menu_spesific_search. */
	static void search(ppvlist screen, int option, String text) {
		shadowOf(screen).clickMenuItem(R.id.ppvlist_specific_search);
		AlertDialog dialog = latestDialog();
		((Spinner) dialog.findViewById(R.id.ppvlist_specific_search_options)).setSelection(option);
		((EditText) dialog.findViewById(R.id.ppvlist_specific_search_txt)).setText(text);
		ok(dialog);
	}

	@Test
	public void specificSearchFindsTheMemberOrSaysNoData() {
		ppvlist screen = openPpvList("A001", "alice123", 0);
		ListView list = screen.getListView();
		// Position 1 searches by name, matched as a part of it regardless of case, so hana finds
		// A008; position 0 searches by code.
		search(screen, 1, "hana");
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(draw(list, 0).startsWith("Member : A008|"));

		search(screen, 0, "A999");
		// The same ListView is filled again in place, so the list taken before the searches still
		// shows their results.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("No Data Found", LoginTest.text(screen, R.id.status));
	}

	@Test
	public void monthFilterIsNotOfferedWhenTheMemberDetailFailedToLoad() {
		login accepted = logIn("A001", "alice123");
		// Stopping the server between login and the menu makes the menu's detail request fail,
		// which gives the first toast. The month dialog then refuses with err_conn instead of
		// opening.
		server.stop();
		main_menu menu = follow(accepted, main_menu.class);
		assertEquals(1, ShadowToast.shownToastCount());
		monthDialog(menu);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(menu.getString(R.string.err_conn), ShadowToast.getTextOfLatestToast());
	}

	static String cells(TableRow row) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			// Cells are joined with | between them and none after the last.
			s.append(((TextView) row.getChildAt(i)).getText()).append(i + 1 < row.getChildCount() ? "|" : "");
		}
		return s.toString();
	}

	/** Taps the row shown at the top of the list and opens the detail it starts. */
	static ppvdetail tapFirstShown(ppvlist screen) {
		ListView list = screen.getListView();
		// The position passed is the first visible one, so after a search the tapped row is the
		// first match.
		list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
		return follow(screen, ppvdetail.class);
	}

	@Test
	public void tappedRowOpensTheMembersDetailAndPvRows() {
		ppvlist screen = openPpvList("A001", "alice123", 0);
		ppvdetail detail = tapFirstShown(screen);
		assertEquals("Code : A002", LoginTest.text(detail, R.id.pvd_code));
		assertEquals("Sponsor Full Name : Alice Tan", LoginTest.text(detail, R.id.pvd_sponsor_name));
		assertEquals("Accumulated Promotion PV : 800", LoginTest.text(detail, R.id.pvd_appv));
		TableLayout table = (TableLayout) detail.findViewById(R.id.detailPPVList);
		// The PV rows start at child 2. 2026-11 comes before 2026-12 because the server lists the
		// previous month first, and it lists a month only when its PV is above zero.
		assertEquals(4, table.getChildCount());
		assertEquals("2026-11|200|620", cells((TableRow) table.getChildAt(2)));
		assertEquals("2026-12|180|600", cells((TableRow) table.getChildAt(3)));

		search(screen, 0, "A009");
		table = (TableLayout) tapFirstShown(screen).findViewById(R.id.detailPPVList);
		assertEquals(3, table.getChildCount());
		// A009 has no PV in either month, so the server sends no PV rows and the table shows one
		// txt_no_data row after its first two.
		assertEquals(detail.getString(R.string.txt_no_data), cells((TableRow) table.getChildAt(2)));
	}

	@Test
	public void detailOfAnEndedSessionOpensLoginWithTheTimeout() throws Exception {
		ppvlist screen = openPpvList("A001", "alice123", 0);
		endSession();
		// With the session ended, the detail's request gets LOGOUT. The detail finishes and starts
		// login with the timeout text in the msg extra, which login then shows as a toast.
		ppvdetail detail = tapFirstShown(screen);
		assertTrue(detail.isFinishing());
		Intent login = shadowOf(detail).peekNextStartedActivity();
		assertEquals(TIMEOUT, login.getStringExtra("msg"));
		follow(detail, login.class);
		assertEquals(TIMEOUT, ShadowToast.getTextOfLatestToast());
	}
}
