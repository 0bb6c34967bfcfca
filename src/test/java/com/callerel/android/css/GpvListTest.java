/*
 * Checks the GPV downline list: first page and paging, the row cache, the generation filter, the
 * session timeout and opening the list from main__. Rows are drawn by calling the adapter directly
 * and joining each row's TextViews. The expected figures are those CssServer derives: GPV is a
 * member's own current-month PV plus its whole downline's, and ACCU. PV sums accumulated PV the
 * same way.
 */
package com.callerel.android.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GpvListTest extends AppTest {

	static String row(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	/** The texts of the list's row at the position, drawn by its adapter. */
	static String draw(ListView list, int position) {
		// idle() lets any request the adapter started for this row finish before the row's texts
		// are read.
		View item = list.getAdapter().getView(position, null, list);
		idle();
		return row(item, R.id.txt_gen) + "|" + row(item, R.id.txt_memcode) + row(item, R.id.txt_name) + "|" + row(item, R.id.txt_ppv) + "|" + row(item, R.id.txt_gpv) + "|" + row(item, R.id.txt_agpv);
	}

	static gpvlist openGpvList() {
		main_menu menu = openMenu("A001", "alice123");
		menu.findViewById(R.id.gpvbtn).performClick();
		idle();
		return follow(menu, gpvlist.class);
	}

	@Test
	public void menuOpensTheDownlineWithTheServersFigures() {
		gpvlist screen = openGpvList();
		ListView list = screen.getListView();
		assertEquals("As of Date : 2026-12-15 23:00:00", LoginTest.text(screen, R.id.gpvlist_asofdate));
		// The first page holds ten rows although the downline is larger;
		// reachingTheEndGrowsTheListPastTenRows grows it to 14.
		assertEquals(10, list.getAdapter().getCount());
		// A002's own 180 plus the current month's PV of its 6 members below
		assertEquals("Gen : 1|Member : A002 - Ben Lim|PERN. PV : 180|GPV : 600|ACCU. PV : 12180", draw(list, 0));
		// getChildAt(0) is the row the ListView laid out itself, checked apart from rows drawn
		// through the adapter.
		assertEquals("Member : A002", row(list.getChildAt(0), R.id.txt_memcode));
	}

	@Test
	public void reachingTheEndGrowsTheListPastTenRows() {
		gpvlist screen = openGpvList();
		ListView list = screen.getListView();
		list.setSelection(9);
		idle();
		// Selecting the tenth row and then reporting an idle scroll asks for the next page. The
		// count goes from 10 to 14, matching the 14 members below A001 that LoginTest counts.
		screen.onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(14, list.getAdapter().getCount());
		// Row 13 is the last member, a fourth-generation one with no PV of its own or below it.
		assertEquals("Gen : 4|Member : A015 - Omar Ali|PERN. PV : 0|GPV : 0|ACCU. PV : 0", draw(list, 13));
	}

	@Test
	public void rowDrawnAgainComesFromTheCacheWithTheFetchedLabels() {
		ListView list = openGpvList().getListView();
		// row 12 is past the first page, so nothing has cached it yet
		String fetched = draw(list, 12);
		// With the server stopped, a new request for the row could not succeed, so an equal second
		// draw shows the row came from the adapter's cache.
		server.stop();
		assertEquals(fetched, draw(list, 12));
		assertEquals("Gen : 4|Member : A014 - Nur Aisyah|PERN. PV : 30|GPV : 30|ACCU. PV : 30", fetched);
	}

	/** Opens the generation filter dialog from the options menu. */
	static AlertDialog filterDialog(gpvlist screen) {
		shadowOf(screen).clickMenuItem(R.id.gpvlist_gen);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void generationFilterKeepsOnlyThatGeneration() {
		gpvlist screen = openGpvList();
		ListView list = screen.getListView();
		AlertDialog dialog = filterDialog(screen);
		// One increment press raises the picker a step from where the dialog sets it; every row
		// kept below is generation 2.
		dialog.findViewById(R.id.increment).performClick();
		PpvListTest.ok(dialog);
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			assertTrue(draw(list, i).startsWith("Gen : 2|"));
		}
		dialog = filterDialog(screen);
		((EditText) dialog.findViewById(R.id.timepicker_input)).setText("5");
		// The typed 5 counts because NumberPicker.getCurrent parses the field's text and clamps it
		// to the range. Generation 5 has no members, so the list empties and the status view
		// explains why.
		PpvListTest.ok(dialog);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("No Data In Generation Level 5", LoginTest.text(screen, R.id.status));
	}

	@Test
	public void sessionEndedWhileTheListLoadsReturnsToLoginWithTheTimeout() throws Exception {
		main_menu menu = openMenu("A001", "alice123");
		// Ends the session after the menu has loaded but before the list's first request.
		endSession();
		forcedOutOfList(menu, R.id.gpvbtn, gpvlist.class);
		assertEquals(TIMEOUT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainScreenOpensTheListOfTheMemberOfItsIntent() {
		logIn("A002", "ben123");
		Intent intent = new Intent().putExtra("MEMBER", "A002");
		// logIn has filled the shared cookie store, so main__'s requests carry A002's session;
		// main__ reads the member from the MEMBER extra.
		Activity main = Robolectric.buildActivity(main__.class, intent).setup().get();
		main.findViewById(R.id.gpvbtn).performClick();
		ListView list = follow(main, gpvlist.class).getListView();
		// Six rows, matching the 6 members below A002 counted in
		// menuOpensTheDownlineWithTheServersFigures.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Gen : 1|Member : A005 - Eka Putri|PERN. PV : 120|GPV : 230|ACCU. PV : 2750", draw(list, 0));
	}
}
