/*
 * Covers the Preferences screen and the custom labels screen, judging both by how the dreams list
 * of DreamsActivity groups its rows, read back as text by listed(). AsyncTasks run inline, so
 * saves and list loads finish within a click plus idle(). The label helpers add rows with the add
 * button, type into each row's EditText and press save. stored() reads labels back through its own
 * DBUtil, and byType opens a new DreamsActivity so the list reflects the latest stored
 * preferences.
 */
package ru.calnevia.dreamdiary.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calnevia.dreamdiary.activities.DreamsTest.child;
import static ru.calnevia.dreamdiary.activities.DreamsTest.listed;
import static ru.calnevia.dreamdiary.activities.DreamsTest.nextStarted;
import static ru.calnevia.dreamdiary.activities.DreamsTest.storeDream;
import static ru.calnevia.dreamdiary.activities.DreamsTest.toast;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.calnevia.dreamdiary.activities.editor.DreamEditorActivity;
import ru.calnevia.dreamdiary.activities.labels.CustomLabelsActivity;
import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.objecs.Label;

/** The jobs Preferences screen and Custom labels. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Before
	public void runTasksInOrder() {
		// Runs AsyncTask bodies at once on the posting thread, so a save or list load is done by
		// the time idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void thePreferencesScreenRegroupsTheListAndTurnsIconsOff() {
		storeDream("Up", "High above", 0);
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		// Both screens open from MainScreen's menu; nextStarted takes each started intent in turn,
		// so the second call sees the preferences launch.
		shadowOf(main).clickMenuItem(R.id.security_item);
		nextStarted(main, SettingsActivity.class);
		shadowOf(main).clickMenuItem(R.id.settings_item);
		Intent intent = nextStarted(main, PreferencesActivity.class);
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();

		// The screen's first entry is a group whose last preference carries the intent for
		// CustomLabelsActivity.
		PreferenceGroup list = (PreferenceGroup) prefs.getPreferenceScreen().getPreference(0);
		assertEquals(CustomLabelsActivity.class.getName(),
				list.getPreference(list.getPreferenceCount() - 1).getIntent().getComponent().getClassName());
		// Before any change the list starts with the title that DreamsTest.dateTitle builds, which
		// is the default grouping.
		assertEquals(DreamsTest.dateTitle(DreamsTest.SEEN, 1), listed(Robolectric.setupActivity(DreamsActivity.class)).get(0));
		((ListPreference) prefs.findPreference("sort_mode")).setValue("1");
		((CheckBoxPreference) prefs.findPreference("show_icons")).setChecked(false);

		// Setting the ListPreference value and the checkbox persists them, so this new
		// DreamsActivity reads sort_mode "1" and icons off.
		DreamsActivity dreams = Robolectric.setupActivity(DreamsActivity.class);
		// Sort mode "1" groups by dream type. Type 0 shows as "Funny" with its count, and each
		// dream below it is indented by two spaces.
		assertEquals(Arrays.asList("Funny; Count: 1", "  Up"), listed(dreams));
		// With icons off the row has no icon view at all, not merely a hidden one.
		assertNull(child(dreams, 0, 0).findViewById(R.id.dream_type_icon));
	}

	private static CustomLabelsActivity labelsScreen() {
		return Robolectric.setupActivity(CustomLabelsActivity.class);
	}

	private static void add(CustomLabelsActivity screen, String... names) {
		for (String name : names) {
			screen.findViewById(R.id.addLabelButton).performClick();
			// The new row is the last one, so its index is the label count minus one right after
			// the add click.
			row(screen, screen.getLabels().size() - 1).setText(name);
		}
	}

	private static EditText row(CustomLabelsActivity screen, int index) {
		// In each TableRow the name field is child 0; child 1 is the remove control pressed
		// further down.
		TableRow row = (TableRow) ((TableLayout) screen.findViewById(R.id.tableLayout)).getChildAt(index);
		return (EditText) row.getChildAt(0);
	}

	private static void save(CustomLabelsActivity screen) {
		screen.findViewById(R.id.saveLabels).performClick();
		DreamsTest.idle();
	}

	private static List<Label> stored() {
		DBUtil db = new DBUtil(RuntimeEnvironment.getApplication()).open();
		// The finally block closes the database even when getLabels throws.
		try {
			return db.getLabels();
		} finally {
			db.close();
		}
	}

	private static List<String> byType() {
		return listed(Robolectric.setupActivity(DreamsActivity.class));
	}

	@Test
	public void labelsAreAddedRenamedAndRemovedAndGroupTheDreams() {
		CustomLabelsActivity screen = labelsScreen();
		add(screen, "Flying", "Falling");
		save(screen);
		assertTrue(screen.isFinishing());
		List<Label> labels = stored();
		// Saved labels get ids from 101 up in row order, so Flying is 101 and Falling 102.
		assertEquals(101, labels.get(0).getId());
		assertEquals("Flying", labels.get(0).getLabel());
		assertEquals(102, labels.get(1).getId());

		// useCustomLabels adds the saved labels to the type chooser and the grouping; commit
		// writes before the editor opens.
		PreferenceManager.getDefaultSharedPreferences(screen).edit()
				.putBoolean("useCustomLabels", true).putString("sort_mode", "1").commit();
		DreamEditorActivity editor = DreamsTest.openEditor(new Intent());
		editor.findViewById(R.id.dream_editor_pic).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists the saved labels after the built-in types, so "Falling" lands at
		// position 6.
		assertEquals("Falling", chooser.getListView().getAdapter().getItem(6).toString());

		// Type 101 is the id of "Flying", so the dream groups under that label.
		storeDream("Up", "High above", 101);
		assertEquals(Arrays.asList("Flying; Count: 1", "  Up"), byType());

		screen = labelsScreen();
		// Renaming keeps id 101, so the same dream now groups under "Soaring".
		row(screen, 0).setText("Soaring");
		save(screen);
		assertEquals(Arrays.asList("Soaring; Count: 1", "  Up"), byType());

		screen = labelsScreen();
		((TableRow) ((TableLayout) screen.findViewById(R.id.tableLayout)).getChildAt(0)).getChildAt(1).performClick();
		// Removing Flying leaves only 102 stored, and the dream still typed 101 falls under
		// "Unspecified".
		save(screen);
		assertEquals(1, stored().size());
		assertEquals(Arrays.asList("Unspecified; Count: 1", "  Up"), byType());
	}

	@Test
	public void twoEqualNamesAreRefusedAndNothingIsSaved() {
		CustomLabelsActivity screen = labelsScreen();
		// Two equal names make the whole save fail: an error toast, the screen stays open, and
		// neither label is stored.
		add(screen, "Water", "Water");
		save(screen);
		assertEquals(screen.getString(R.string.duplicate_labels_error), toast());
		assertFalse(screen.isFinishing());
		assertTrue(stored().isEmpty());
	}
}
