/*
 * Robolectric tests of the backup agent and of database upgrades. The first test stores dreams and
 * preferences and runs DreamsBackup twice, showing that unchanged data writes nothing. It then
 * wipes the data and restores from the captured entities. The second test checks that saving in
 * the editor marks the backup data as changed. The third builds databases in older schemas and
 * checks that DBUtil upgrades them to version 6 with their dreams intact.
 */
package ru.calnevia.dreamdiary.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calnevia.dreamdiary.activities.DreamsTest.storeDream;

import android.app.Application;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowBackupDataOutput;

import ru.calnevia.dreamdiary.activities.editor.DreamEditorActivity;
import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.objecs.Dream;

/** The jobs Cloud backup (DreamsBackup) and Storage (DBUtil's upgrades). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * Robolectric resets the application for each test method, so files, the database and
	 * preferences start empty.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The file is created when absent so that a read-only open of a state file that was never
	 * written still succeeds. The first backup's "empty" old state is such a zero-length file.
	 */
	private ParcelFileDescriptor open(String name, int mode) throws IOException {
		File file = new File(app.getFilesDir(), name);
		file.createNewFile();
		return ParcelFileDescriptor.open(file, mode);
	}

	/** Runs a backup from the state file oldState into newState and gives the entities written. */
	private List<BackupDataEntity> backup(DreamsBackup agent, String oldState, String newState) throws IOException {
		ParcelFileDescriptor old = open(oldState, ParcelFileDescriptor.MODE_READ_ONLY);
		// Truncated so the new state fully replaces whatever an earlier run left in the file.
		ParcelFileDescriptor state = open(newState, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
		ParcelFileDescriptor out = open("data", ParcelFileDescriptor.MODE_WRITE_ONLY);
		BackupDataOutput data = new BackupDataOutput(out.getFileDescriptor());
		agent.onBackup(old, data, state);
		old.close();
		state.close();
		out.close();
		// The entities are read from the shadow's record of what was written, not parsed back from
		// the "data" file.
		return ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities();
	}

	@Test
	public void aBackupRestoredIntoAnEmptiedAppBringsBackDreamsAndSettings() throws IOException {
		storeDream("One", "First dream", 3);
		storeDream("Two", "Second dream", 101);
		app.getSharedPreferences(SettingsActivity.DREAM_DIARY_PREFS, 0).edit()
				.putBoolean(SettingsActivity.USE_PASSWORD, true).putString(SettingsActivity.PASSWORD, "hash")
				.putString(SettingsActivity.SAFE_EMAIL, "me@localhost").commit();
		DreamsBackup agent = Robolectric.setupBackupAgent(DreamsBackup.class);
		// Exactly two entities are expected from this first run. Their keys are not examined.
		List<BackupDataEntity> entities = backup(agent, "empty", "state1");
		assertEquals(2, entities.size());
		// Passing state1 back as the old state and getting no entities shows that the agent skips
		// writing when nothing changed since that state.
		assertTrue(backup(agent, "state1", "state2").isEmpty());

		// The dreams are read before the drop so they can be compared field by field after the
		// restore. Ids are not compared.
		DBUtil db = new DBUtil(app).open();
		List<Dream> before = db.getDreams();
		db.dropDreams();
		app.getSharedPreferences(SettingsActivity.DREAM_DIARY_PREFS, 0).edit().clear().commit();

		BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
		for (BackupDataEntity entity : entities) {
			input.addEntity(entity);
		}
		BackupDataInput restore = input.build();
		// 1 is passed as the app version code, and the restore's new state goes to state3.
		agent.onRestore(restore, 1, open("state3", ParcelFileDescriptor.MODE_WRITE_ONLY));

		List<Dream> after = db.getDreams();
		db.close();
		assertEquals(2, after.size());
		// Compared by index, so the restore must give the dreams back in the same order getDreams
		// returned them.
		for (int i = 0; i < 2; i++) {
			assertEquals(before.get(i).getName(), after.get(i).getName());
			assertEquals(before.get(i).getDateRecorded(), after.get(i).getDateRecorded());
			assertEquals(before.get(i).getContent(), after.get(i).getContent());
			assertEquals(before.get(i).getDreamType(), after.get(i).getDreamType());
		}
		// Only the password flag and the hash are checked, and both must come back exactly as
		// stored.
		assertTrue(app.getSharedPreferences(SettingsActivity.DREAM_DIARY_PREFS, 0).getBoolean(SettingsActivity.USE_PASSWORD, false));
		assertEquals("hash", app.getSharedPreferences(SettingsActivity.DREAM_DIARY_PREFS, 0).getString(SettingsActivity.PASSWORD, null));
	}

	@Test
	public void savingADreamAsksTheDeclaredAgentForABackup() {
		// Confirms that the manifest names DreamsBackup and that nothing is marked changed before
		// the save, so the flag checked after the save comes from it.
		assertEquals(DreamsBackup.class.getName(), app.getApplicationInfo().backupAgentName);
		assertFalse(shadowOf(new BackupManager(app)).isDataChanged());
		DreamEditorActivity editor = DreamsTest.openEditor(new Intent());
		DreamsTest.type(editor, R.id.dreamNameField, "Saved");
		DreamsTest.type(editor, R.id.dream_content_input, "Backed up");
		shadowOf(editor).clickMenuItem(R.id.save_item);
		assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
	}

	@Test
	public void versionTwoFourAndFiveDatabasesKeepTheirDreamsAndGainKeywordsAndLabels() {
		// Each version starts from a deleted database, so the upgrade sees only the schema built
		// here.
		for (int version : new int[] {5, 4, 2}) {
			app.deleteDatabase("dream_diary");
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("dream_diary"), null);
			old.execSQL("create table dream_diary (_id integer primary key autoincrement, name text, "
					+ "date_recorded integer not null, dream text not null"
					+ (version > 2 ? ", dream_type integer default -1)" : ")"));
			// Only version 5 already has the keyword and interpretation tables. For 2 and 4 the
			// keyword calls below succeed only if the upgrade creates them.
			if (version == 5) {
				old.execSQL("create table keyword (_id integer primary key autoincrement, dream_id integer,"
						+ " keyword text not null, ordinal integer not null)");
				old.execSQL("create table interpretation (_id integer primary key autoincrement, dream_id integer,"
						+ " keyword text not null, interpretation text not null)");
			}
			ContentValues dream = new ContentValues();
			dream.put("name", "Kept");
			dream.put("date_recorded", 1000L);
			dream.put("dream", "An old dream");
			if (version > 2) {
				dream.put("dream_type", 2);
			}
			long id = old.insert("dream_diary", null, dream);
			// setVersion stores SQLite's user_version, so opening through DBUtil sees an older
			// database and upgrades it.
			old.setVersion(version);
			old.close();

			DBUtil db = new DBUtil(app).open();
			assertEquals(6, db.getVersion());
			assertEquals("Kept", db.getDreams().get(0).getName());
			// A version 2 row had no type column, so it must read back as -1. The others keep type
			// 2.
			assertEquals(version > 2 ? 2 : -1, db.getDreams().get(0).getDreamType());
			assertTrue(db.getLabels().isEmpty());
			// Writing and reading a keyword, like the empty getLabels call above, shows that the
			// upgraded database has working keyword and label tables.
			db.persistKeywords(id, Arrays.asList("sea"));
			assertEquals(Arrays.asList("sea"), db.getKeywords(id));
			db.close();
		}
	}
}
