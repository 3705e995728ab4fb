/*
 * Robolectric tests that drive the dream list, editor, view and full-screen activities through
 * their real intents, menus and dialogs, then read results back through DBUtil. Static helpers
 * seed dreams directly, fill editor fields, register fake handler apps and flatten the expandable
 * list into strings. BackupTest reuses several of them. Robolectric does not launch started
 * activities, so each test takes the next started intent, builds the target from it and hands
 * results back with receiveResult. AsyncTasks run inline, and the main looper is idled where a
 * click or result posts work.
 */
package ru.calnevia.dreamdiary.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import ru.calnevia.dreamdiary.activities.editor.DreamEditorActivity;
import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.objecs.Dream;
import ru.calnevia.dreamdiary.data.objecs.Label;

/** The jobs List, Editor, View and Full screen, run through the activities as the app joins them. */
@RunWith(HttpClientTestRunner.class)
public class DreamsTest {

	/**
	 * Midnight of a fixed day in the default time zone. Seeded dreams use it, and dateTitle and
	 * the view's date label are formatted from it.
	 */
	static final Date SEEN = new GregorianCalendar(2026, Calendar.MARCH, 14).getTime();

	@Before
	public void runTasksInOrder() {
		// Without this, the paused AsyncTask shadow queues the work. Running each task on the
		// calling thread lets assertions follow straight after the action that started it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * getNextStartedActivity removes the intent from the shadow's queue, so the next call sees the
	 * following start. If nothing was started, the intent is null and getComponent throws.
	 */
	static Intent nextStarted(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void idle() {
		// Runs work posted to the main thread, such as dialog callbacks and list reloads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		// Returns the latest toast shown in the test, so an earlier toast is returned if the
		// action shows none.
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int iconOf(ImageView view) {
		// The resource id the drawable was created from, compared with R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static long storeDream(String name, String content, int type, String... keywords) {
		return storeDream(SEEN, name, content, type, keywords);
	}

	static long storeDream(Date seen, String name, String content, int type, String... keywords) {
		// Uses its own DBUtil, closed in finally even when a persist throws.
		DBUtil db = new DBUtil(RuntimeEnvironment.getApplication()).open();
		try {
			Dream dream = new Dream();
			dream.setName(name);
			dream.setContent(content);
			dream.setDateRecorded(seen);
			dream.setDreamType(type);
			// persistDream returns the new row id. It becomes the keywords' dream id and the
			// return value, so a test can open the view on that dream.
			long id = db.persistDream(dream);
			// With no keywords given, an empty list is persisted.
			db.persistKeywords(id, Arrays.asList(keywords));
			return id;
		} finally {
			db.close();
		}
	}

	/** The group titles and child names that the list shows. */
	static List<String> listed(DreamsActivity list) {
		// Walks every group and then its children in adapter order. Group titles come from
		// separator_text, and child names come from text1 with two leading spaces, so expected
		// lists interleave titles with indented names.
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> shown = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Views are built with a null convertView, so each call inflates a fresh view without
			// laying out the list.
			View group = adapter.getGroupView(g, true, null, list.getExpandableListView());
			shown.add(((TextView) group.findViewById(R.id.separator_text)).getText().toString());
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				shown.add("  " + ((TextView) child(list, g, c).findViewById(R.id.text1)).getText());
			}
		}
		return shown;
	}

	static View child(DreamsActivity list, int group, int child) {
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list.getExpandableListView());
	}

	static String dateTitle(Date day, int count) {
		// The title expected in date mode is the short date, then "; Count: " and the number of
		// dreams that day. For example, two dreams give the date followed by "; Count: 2".
		return DateFormat.getDateInstance(DateFormat.SHORT).format(day) + "; Count: " + count;
	}

	static DreamEditorActivity openEditor(Intent intent) {
		// setup runs the activity through create, start and resume, so its views and menu are
		// ready.
		return Robolectric.buildActivity(DreamEditorActivity.class, intent).setup().get();
	}

	static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	static void addKeywords(DreamEditorActivity editor, String... keywords) {
		TableLayout table = (TableLayout) editor.findViewById(R.id.tableLayout);
		for (String keyword : keywords) {
			// Each click adds a row, and the new row is read as the second-to-last child. This
			// relies on the table keeping exactly one row after the keyword rows.
			editor.findViewById(R.id.addKeywordButton).performClick();
			TableRow row = (TableRow) table.getChildAt(table.getChildCount() - 2);
			((EditText) row.getChildAt(0)).setText(keyword);
		}
	}

	static void pickType(DreamEditorActivity editor, int position) {
		// Clicking the type picture opens an AlertDialog list. Position 2 is the type shown as
		// "Crazy" in the first test.
		editor.findViewById(R.id.dream_editor_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
	}

	static void clickDialogButton(AlertDialog dialog, int which) {
		// The click runs the button's listener, and idle then lets dismissal and posted callbacks
		// finish.
		dialog.getButton(which).performClick();
		idle();
	}

	@Test
	public void aDreamWrittenInTheEditorIsSavedAndListedByDateAndByType() {
		DreamsActivity list = Robolectric.setupActivity(DreamsActivity.class);
		shadowOf(list).clickMenuItem(R.id.add_dream);
		// The intent is kept so the editor's result can later be routed back to the list.
		Intent editorIntent = nextStarted(list, DreamEditorActivity.class);
		DreamEditorActivity editor = openEditor(editorIntent);

		type(editor, R.id.dreamNameField, "Sea trip");
		type(editor, R.id.dream_content_input, "I swam far out with the fish");
		editor.findViewById(R.id.seenDateButton).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the picker to SEEN's day, so the saved dream falls under dateTitle(SEEN, 1).
		picker.updateDate(2026, Calendar.MARCH, 14);
		clickDialogButton(picker, DialogInterface.BUTTON_POSITIVE);
		pickType(editor, 2);
		assertEquals("Crazy", text(editor, R.id.type_text));
		addKeywords(editor, "sea", "fish");
		shadowOf(editor).clickMenuItem(R.id.save_item);

		assertTrue(editor.isFinishing());
		// Results are not delivered automatically. The editor's result is handed to the list, and
		// idle lets the list reload and show its toast.
		shadowOf(list).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
		assertEquals(list.getString(R.string.dream_saved), toast());
		assertEquals(Arrays.asList(dateTitle(SEEN, 1), "  Sea trip"), listed(list));
		assertEquals(R.drawable.crazy, iconOf((ImageView) child(list, 0, 0).findViewById(R.id.dream_type_icon)));
		// The editor's result carries the saved row id under "DREAM".
		long id = shadowOf(editor).getResultIntent().getLongExtra("DREAM", -1);
		DBUtil db = new DBUtil(list).open();
		assertEquals(Arrays.asList("sea", "fish"), db.getKeywords(id));
		assertEquals(2, db.getDream(id).getDreamType());
		db.close();

		// One more on that day at another time, one the day before: a group per day.
		storeDream(SEEN, "Owl", "An owl spoke", 0);
		// One minute before SEEN, yet the test expects its own group, so grouping follows calendar
		// days rather than time spans.
		Date dayBefore = new GregorianCalendar(2026, Calendar.MARCH, 13, 23, 59).getTime();
		storeDream(dayBefore, "Teeth", "My teeth fell out", 3);
		DreamsActivity byDate = Robolectric.setupActivity(DreamsActivity.class);
		// Days are listed newest first: the SEEN group comes before the day before.
		assertEquals(Arrays.asList(dateTitle(SEEN, 2), "  Sea trip", "  Owl", dateTitle(dayBefore, 1), "  Teeth"), listed(byDate));

		// Sort mode "1" groups by type. Groups are expected in name order (Crazy, Funny,
		// Nightmare), not in type number order (2, 0, 3).
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("sort_mode", "1").commit();
		DreamsActivity byType = Robolectric.setupActivity(DreamsActivity.class);
		assertEquals(Arrays.asList("Crazy; Count: 1", "  Sea trip", "Funny; Count: 1", "  Owl", "Nightmare; Count: 1", "  Teeth"),
				listed(byType));
	}

	@Test
	public void aDreamOpensInTheViewAndAnEditShowsTheNewName() {
		storeDream("Old house", "The house had no doors", 4);
		DreamsActivity list = Robolectric.setupActivity(DreamsActivity.class);
		View row = child(list, 0, 0);
		// Calls onChildClick directly for group 0, child 0. The list then starts the view with the
		// dream id under "DREAM".
		list.onChildClick(list.getExpandableListView(), row, 0, 0, 0);
		Intent viewIntent = nextStarted(list, ViewDreamActivity.class);
		ViewDreamActivity view = Robolectric.buildActivity(ViewDreamActivity.class, viewIntent).setup().get();

		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(SEEN), text(view, R.id.dt_label));
		assertEquals("The house had no doors", text(view, R.id.dream));
		assertEquals(R.drawable.romantic, iconOf((ImageView) view.findViewById(R.id.dream_editor_pic)));
		// the full screen tip is shown once
		assertEquals(view.getString(R.string.fullscreen_help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Clears Robolectric's record of the latest dialog. Without this, the first tip would
		// still be returned below.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(ViewDreamActivity.class, viewIntent).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(view).clickMenuItem(R.id.interpret);
		// The different defaults, -2 and -3, make the assertion fail if either intent lacks the
		// extra.
		assertEquals(viewIntent.getLongExtra("DREAM", -2),
				nextStarted(view, InterpretationsActivity.class).getLongExtra("DREAM", -3));
		shadowOf(view).clickMenuItem(R.id.edit_dream_item);
		Intent editIntent = nextStarted(view, DreamEditorActivity.class);
		DreamEditorActivity editor = openEditor(editIntent);
		assertEquals("Old house", text(editor, R.id.dreamNameField));
		assertEquals("Romantic", text(editor, R.id.type_text));
		type(editor, R.id.dreamNameField, "New house");
		type(editor, R.id.dream_content_input, "The house had a red door");
		shadowOf(editor).clickMenuItem(R.id.save_item);
		// Only the view's content is checked here. The new name is checked in the list below.
		shadowOf(view).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("The house had a red door", text(view, R.id.dream));

		// A cancelled result with no data still makes the list reload, since the renamed dream
		// appears.
		shadowOf(list).receiveResult(viewIntent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(dateTitle(SEEN, 1), "  New house"), listed(list));
	}

	@Test
	public void theContextMenuDeletesADream() {
		storeDream("Snake", "A snake in the grass", 3);
		storeDream("Teeth", "All my teeth fell out", 1);
		DreamsActivity list = Robolectric.setupActivity(DreamsActivity.class);
		// Both dreams are on SEEN, so child 1 is Teeth, the second one stored.
		final View row = child(list, 0, 1);
		// Only the target row identifies Teeth, because both the packed position and the id are 0.
		list.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new ExpandableListView.ExpandableListContextMenuInfo(row, 0, 0);
			}
		});
		assertEquals(list.getString(R.string.dream_deleted), toast());
		assertEquals(Arrays.asList(dateTitle(SEEN, 1), "  Snake"), listed(list));
	}

	@Test
	public void theEditorRefusesAnEmptyNameOrContentAndAKeywordWithASpace() {
		DreamEditorActivity editor = openEditor(new Intent());
		// The name is left empty, so the save must be refused.
		type(editor, R.id.dream_content_input, "Only content");
		shadowOf(editor).clickMenuItem(R.id.save_item);
		assertEquals(editor.getString(R.string.invalid_input), toast());
		assertFalse(editor.isFinishing());

		type(editor, R.id.dreamNameField, "Named");
		type(editor, R.id.dream_content_input, "");
		shadowOf(editor).clickMenuItem(R.id.save_item);
		assertFalse(editor.isFinishing());

		type(editor, R.id.dream_content_input, "Content");
		addKeywords(editor, "two words");
		shadowOf(editor).clickMenuItem(R.id.save_item);
		// Nothing is stored, as the empty dream list below confirms.
		assertTrue(toast().startsWith("Keywords should not have commas!"));
		assertFalse(editor.isFinishing());
		DBUtil db = new DBUtil(editor).open();
		assertTrue(db.getDreams().isEmpty());
		db.close();

		// back asks to save; "Yes" saves what is valid
		TableLayout table = (TableLayout) editor.findViewById(R.id.tableLayout);
		((EditText) ((TableRow) table.getChildAt(0)).getChildAt(0)).setText("word");
		// The keyword was first fixed to a single word, so the save chosen in the back dialog
		// passes validation.
		editor.onBackPressed();
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	@Test
	public void keywordsStopAtThreeAndCanBeRemoved() {
		DreamEditorActivity editor = openEditor(new Intent());
		View addRow = editor.findViewById(R.id.addButtonRow);
		// After three keywords the add row is hidden, so three is the limit.
		addKeywords(editor, "one", "two", "three");
		assertEquals(View.GONE, addRow.getVisibility());
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.noKeywordsText).getVisibility());
		TableLayout table = (TableLayout) editor.findViewById(R.id.tableLayout);
		((TableRow) table.getChildAt(1)).getChildAt(1).performClick();
		assertEquals(View.VISIBLE, addRow.getVisibility());

		type(editor, R.id.dreamNameField, "Counting");
		type(editor, R.id.dream_content_input, "Numbers");
		shadowOf(editor).clickMenuItem(R.id.save_item);
		long id = shadowOf(editor).getResultIntent().getLongExtra("DREAM", -1);
		DBUtil db = new DBUtil(editor).open();
		// The remaining keywords keep their order.
		assertEquals(Arrays.asList("one", "three"), db.getKeywords(id));
		db.close();
	}

	@Test
	public void theTypeChooserOffersCustomLabelsOnlyWhenTheOptionIsOn() {
		DBUtil db = new DBUtil(RuntimeEnvironment.getApplication()).open();
		// Id -1 marks a label that is not stored yet, so processLabel adds "Flying".
		db.processLabel(new Label(-1, "Flying"));
		db.close();

		DreamEditorActivity editor = openEditor(new Intent());
		editor.findViewById(R.id.dream_editor_pic).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		// With the option off, five entries are offered: only the built-in types.
		assertEquals(5, chooser.getListView().getAdapter().getCount());

		PreferenceManager.getDefaultSharedPreferences(editor).edit().putBoolean("useCustomLabels", true).commit();
		DreamEditorActivity withLabels = openEditor(new Intent());
		// Position 5, right after the five built-in types, is the first custom label.
		pickType(withLabels, 5);
		assertEquals("Flying", text(withLabels, R.id.type_text));
		// A custom label gets the unknown icon.
		assertEquals(R.drawable.unknown, iconOf((ImageView) withLabels.findViewById(R.id.dream_editor_pic)));
	}

	@Test
	public void voiceInputIsOfferedOnlyWithARecognizerAndAppendsTheFirstResult() {
		DreamEditorActivity without = openEditor(new Intent());
		// No activity handles RECOGNIZE_SPEECH yet, so the voice button is hidden.
		assertEquals(View.GONE, without.findViewById(R.id.speak_btn).getVisibility());

		registerActivity("org.voice", RecognizerIntent.ACTION_RECOGNIZE_SPEECH, null);
		// A new editor is opened after registering because visibility is decided when the editor
		// is created.
		DreamEditorActivity editor = openEditor(new Intent());
		View voice = editor.findViewById(R.id.speak_btn);
		assertEquals(View.VISIBLE, voice.getVisibility());
		type(editor, R.id.dream_content_input, "I saw ");
		voice.performClick();
		Intent asked = shadowOf(editor).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("a whale", "a snail")));
		shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, heard);
		assertEquals("I saw a whale", text(editor, R.id.dream_content_input));
	}

	/**
	 * Registers a fake activity in package pkg for the action, with CATEGORY_DEFAULT, which
	 * implicit intents need in order to resolve to it. mimeType is optional.
	 */
	static void registerActivity(String pkg, String action, String mimeType) {
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			if (mimeType != null) {
				filter.addDataType(mimeType);
			}
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// Only addDataType throws. Wrapping the error as unchecked spares callers a throws
			// clause.
			throw new IllegalArgumentException(e);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	static ViewDreamActivity openView(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewDreamActivity.class).putExtra("DREAM", id);
		return Robolectric.buildActivity(ViewDreamActivity.class, intent).setup().get();
	}

	@Test
	public void exportSendsNameAndContentToThePickedAppOrSaysThereIsNone() {
		ViewDreamActivity view = openView(storeDream("Fish", "A silver fish spoke", 0));
		shadowOf(view).clickMenuItem(R.id.export_dream_item);
		// With no ACTION_SEND handler installed, export shows this toast instead of a chooser.
		assertEquals("You have no applicable applications installed.", toast());

		registerActivity("org.mailer", Intent.ACTION_SEND, "text/plain");
		shadowOf(view).clickMenuItem(R.id.export_dream_item);
		// Item 0 is the only app registered. The sent intent names its component explicitly.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent sent = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("org.mailer.Main", sent.getComponent().getClassName());
		assertEquals("Fish", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A silver fish spoke", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void speakSpeaksTheContentOnceTheVoiceDataCheckPasses() {
		ViewDreamActivity view = openView(storeDream("Song", "I sang to the moon", 0));
		shadowOf(view).clickMenuItem(R.id.speak);
		Intent check = shadowOf(view).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());

		// A failed check starts the install action and speaks nothing. The view's TextToSpeech
		// instance is still captured for the next step.
		shadowOf(view).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(view).getNextStartedActivity().getAction());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNull(shadowOf(tts).getLastSpokenText());

		// The same check intent is returned, this time with a passing code, and the content is
		// spoken.
		shadowOf(view).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertEquals("I sang to the moon", shadowOf(tts).getLastSpokenText());
	}

	static float fullScreenTextSize(Intent intent) {
		DreamFullScreenView fs = Robolectric.buildActivity(DreamFullScreenView.class, intent).setup().get();
		assertEquals("Clouds of glass", text(fs, R.id.full_screen));
		// Returns the text size in pixels, for comparison between two preference values.
		return ((TextView) fs.findViewById(R.id.full_screen)).getTextSize();
	}

	@Test
	public void fullScreenShowsTheTextLargerWhenChosen() {
		ViewDreamActivity view = openView(storeDream("Sky", "Clouds of glass", 0));
		shadowOf(view).clickMenuItem(R.id.view_fullscreen_item);
		Intent fromMenu = nextStarted(view, DreamFullScreenView.class);
		view.findViewById(R.id.dream).performLongClick();
		Intent fromLongPress = nextStarted(view, DreamFullScreenView.class);

		float normal = fullScreenTextSize(fromMenu);
		// Set before the second activity is built, because the size is read when the full-screen
		// activity starts.
		PreferenceManager.getDefaultSharedPreferences(view).edit().putString("full_text_size", "large").commit();
		assertTrue(fullScreenTextSize(fromLongPress) > normal);
	}
}
