/*
 * Drives InterpretationsActivity against a local InterpretationServer over HTTPS. It checks the
 * keyword meanings the list shows, that those rows survive a refresh after the server goes away,
 * and the empty case with its cursor closed on destroy. It also checks that saving a new dream
 * from the dreams list stores its interpretations. Each test gets a fresh server from startServer
 * and loses it in stopServer, so a test may stop it early itself. AsyncTasks run inline, so a menu
 * click followed by idle() leaves the list already filled.
 */
package ru.calnevia.dreamdiary.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calnevia.dreamdiary.activities.DreamsTest.idle;
import static ru.calnevia.dreamdiary.activities.DreamsTest.storeDream;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import interpretation.InterpretationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.calnevia.dreamdiary.activities.editor.DreamEditorActivity;
import ru.calnevia.dreamdiary.data.DBUtil;

/** The job Interpretations, against the interpretation server stand-in in stubs/. */
@RunWith(HttpClientTestRunner.class)
public class InterpretationsTest {

	private InterpretationServer server;

	@Before
	public void startServer() throws Exception {
		// Runs each AsyncTask body straight away on the posting thread, so the network fetch
		// behind refresh has finished by the time idle() drains the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Reads the tab-separated dictionary and the server.p12 key store beside it, then listens
		// on loopback port 443; a missing file fails the test before its body runs.
		server = new InterpretationServer("stubs/interpretation/dictionary.txt", 443);
	}

	@After
	public void stopServer() {
		// Frees port 443 so the next test's server can bind it again.
		server.stop();
	}

	/**
	 * Puts the stored dream's row id under the extra "DREAM". setup() takes the activity through
	 * create, start and resume, so the list and its empty view exist before any assertion.
	 */
	private static ActivityController<InterpretationsActivity> open(long dreamId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterpretationsActivity.class)
				.putExtra("DREAM", dreamId);
		return Robolectric.buildActivity(InterpretationsActivity.class, intent).setup();
	}

	private static void refresh(InterpretationsActivity activity) {
		// Goes through the options menu item, the same path a user takes; idle() then lets the
		// fetched result reach the adapter.
		shadowOf(activity).clickMenuItem(R.id.refresh_item);
		idle();
	}

	private static String row(ListView list, int position, int id) {
		// Asks the adapter for a newly inflated row (null convertView) and reads one child's text,
		// so no layout pass is needed.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void refreshListsTheMeaningsOfTheKnownKeywordsAndKeepsThemWhenTheServerIsDown() {
		// Four keywords are stored. "unicorn" has no dictionary line, so three rows are expected
		// in the stored order. The server answers lower-cased keys such as "sea", yet the rows
		// must read "Sea" and "Сова".
		InterpretationsActivity activity = open(storeDream("Sea", "Swimming with fish", 0, "sea", "Fish", "unicorn", "сова")).get();
		ListView list = activity.getListView();
		// Nothing has been fetched for this dream yet, so the empty view is what shows.
		assertTrue(list.getEmptyView().isShown());

		refresh(activity);
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(list.getEmptyView().isShown());
		assertEquals("Sea", row(list, 0, R.id.keyText));
		assertEquals("The sea stands for the \"unconscious\" and for deep feelings.", row(list, 0, R.id.meaningText));
		assertEquals("Fish", row(list, 1, R.id.keyText));
		// The Cyrillic keyword only matches if the request names a charset that can hold it;
		// without a charset the server decodes the body as ISO-8859-1.
		assertEquals("Сова", row(list, 2, R.id.keyText));
		assertEquals("Сова — мудрость.", row(list, 2, R.id.meaningText));

		// With the server gone the refresh request fails, and the three rows fetched earlier must
		// still be listed.
		server.stop();
		refresh(activity);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void aDreamWithOnlyUnknownKeywordsShowsTheEmptyTextAndLeavingClosesTheList() {
		// Only an unknown keyword, so the server replies with an empty JSON array.
		ActivityController<InterpretationsActivity> controller = open(storeDream("Odd", "Nothing known", 0, "unicorn"));
		InterpretationsActivity activity = controller.get();
		refresh(activity);
		assertEquals(0, activity.getListView().getAdapter().getCount());
		assertEquals("No interpretation available", ((TextView) activity.getListView().getEmptyView()).getText());
		assertTrue(activity.getListView().getEmptyView().isShown());

		// The adapter's cursor is taken before teardown, so the check can prove that destroying
		// the activity closed it.
		Cursor shown = ((SimpleCursorAdapter) activity.getListAdapter()).getCursor();
		controller.pause().stop().destroy();
		assertTrue(shown.isClosed());
	}

	@Test
	public void savingANewDreamFromTheListStoresItsInterpretations() {
		DreamsActivity dreams = Robolectric.setupActivity(DreamsActivity.class);
		shadowOf(dreams).clickMenuItem(R.id.add_dream);
		Intent editorIntent = DreamsTest.nextStarted(dreams, DreamEditorActivity.class);
		DreamEditorActivity editor = DreamsTest.openEditor(editorIntent);
		DreamsTest.type(editor, R.id.dreamNameField, "Flight");
		DreamsTest.type(editor, R.id.dream_content_input, "Over the water");
		DreamsTest.addKeywords(editor, "flying", "water");
		shadowOf(editor).clickMenuItem(R.id.save_item);
		// Robolectric does not hand results back by itself; this delivers the editor's result to
		// DreamsActivity's onActivityResult, and idle() runs what that starts.
		shadowOf(dreams).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();

		DBUtil db = new DBUtil(dreams).open();
		// The saved dream's id comes from the editor's result extra "DREAM"; a missing extra gives
		// -1 and no rows.
		Cursor stored = db.getInterpretationsCursor(shadowOf(editor).getResultIntent().getLongExtra("DREAM", -1));
		assertEquals(2, stored.getCount());
		stored.moveToFirst();
		// Column 1 holds the keyword, stored as "Flying" for the typed "flying".
		assertEquals("Flying", stored.getString(1));
		stored.close();
		db.close();
	}
}
