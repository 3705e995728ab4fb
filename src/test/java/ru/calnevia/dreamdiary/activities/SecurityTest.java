/*
 * Exercises SettingsActivity in three tests. The first turns the password on, then changes it and
 * turns it off, each of which needs the old one. The second resets it with a restore key mailed
 * through a local GreenMail SMTP server, valid only until the stored restoreExp time. The third
 * covers the SD card backup and restore. The save helper opens a fresh SettingsActivity each time,
 * so every call sees what the previous one wrote; success shows as isFinishing and failure as the
 * latest toast.
 */
package ru.calnevia.dreamdiary.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.calnevia.dreamdiary.activities.DreamsTest.idle;
import static ru.calnevia.dreamdiary.activities.DreamsTest.storeDream;
import static ru.calnevia.dreamdiary.activities.DreamsTest.toast;
import static ru.calnevia.dreamdiary.activities.DreamsTest.type;

import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.CheckBox;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.MD5Hasher;

/** The job Security: SettingsActivity with the password, its e-mailed restore key and the SD card backup. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, the same preferences file the activity writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.DREAM_DIARY_PREFS, 0);
	}

	private static SettingsActivity open() {
		return Robolectric.setupActivity(SettingsActivity.class);
	}

	/** Fills the screen's fields (null leaves one as it is) and presses save. */
	private static SettingsActivity save(boolean use, String pass1, String pass2, String email, String old) {
		SettingsActivity settings = open();
		((CheckBox) settings.findViewById(R.id.use_pass_cb)).setChecked(use);
		type(settings, R.id.pass1, pass1);
		type(settings, R.id.pass2, pass2);
		// A null address leaves the saved restore address as it is; the password fields are always
		// typed.
		if (email != null) {
			type(settings, R.id.restore_email_field, email);
		}
		type(settings, R.id.pass3, old);
		settings.findViewById(R.id.save_settings).performClick();
		return settings;
	}

	private static String password() {
		return prefs().getString(SettingsActivity.PASSWORD, null);
	}

	@Test
	public void aPasswordIsTurnedOnChangedAndTurnedOffOnlyWithTheOldOne() {
		// The two new passwords differ, so the screen stays open with password_not_match.
		assertFalse(save(true, "moon", "sun", "", "").isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_not_match), toast());
		// Empty passwords with the checkbox on are refused with password_enter, and nothing is
		// stored.
		save(true, "", "", "", "");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_enter), toast());
		assertNull(password());

		// No password is stored yet, so no old one is asked for, and the stored value is the MD5
		// hash.
		assertTrue(save(true, "moon", "moon", "me@localhost", "").isFinishing());
		assertEquals(MD5Hasher.hashData("moon"), password());
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		main.findViewById(R.id.Button01).performClick();
		// Once a password is set, the list button on MainScreen opens the password dialog.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pass_input).isShown());

		// A change needs the current password: "sun" is refused, "moon" is accepted.
		assertFalse(save(true, "star", "star", null, "sun").isFinishing());
		assertEquals(main.getString(R.string.password_incorrect), toast());
		assertTrue(save(true, "star", "star", null, "moon").isFinishing());
		assertEquals(MD5Hasher.hashData("star"), password());

		// Turning the password off also needs the current one, which is now "star".
		assertFalse(save(false, "", "", null, "moon").isFinishing());
		assertEquals(main.getString(R.string.password_incorrect), toast());
		assertTrue(save(false, "", "", null, "star").isFinishing());
		// The default of true means this only passes if false was actually written.
		assertFalse(prefs().getBoolean(SettingsActivity.USE_PASSWORD, true));
	}

	@Test
	public void theEmailedRestoreKeySetsANewPasswordWithin24Hours() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Set before the click so that a mail session built from system properties sends to
		// GreenMail's test SMTP port on this machine.
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		System.setProperty("mail.from", "diary@localhost");
		// Saves the password and restore address before GreenMail starts, so the server only sees
		// the restore mail.
		save(true, "moon", "moon", "me@localhost", "");
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		try {
			SettingsActivity settings = open();
			settings.findViewById(R.id.restore_password).performClick();
			idle();
			assertEquals(settings.getString(R.string.restore_key_sent), toast());
			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("me@localhost", received[0].getAllRecipients()[0].toString());
			assertEquals(settings.getString(R.string.restore_email_subject), received[0].getSubject());
			// The body must hold "key is " followed by five lowercase letters and a period; group
			// 1 is the key.
			Matcher key = Pattern.compile("key is ([a-z]{5})\\.").matcher(GreenMailUtil.getBody(received[0]));
			assertTrue(key.find());

			// restoreExp is in milliseconds; one millisecond in the past makes the key expired.
			// showedToast accepts the message even if a later toast replaced it.
			prefs().edit().putLong("restoreExp", System.currentTimeMillis() - 1).commit();
			// The restore key goes in the old-password field in place of the old password.
			assertFalse(save(true, "sun", "sun", null, key.group(1)).isFinishing());
			assertTrue(ShadowToast.showedToast(settings.getString(R.string.restore_expired)));

			// 24 × 3600 × 1000 = 86,400,000 ms, a day ahead, so the same key now sets "sun".
			prefs().edit().putLong("restoreExp", System.currentTimeMillis() + 24L * 3600 * 1000).commit();
			assertTrue(save(true, "sun", "sun", null, key.group(1)).isFinishing());
			assertEquals(MD5Hasher.hashData("sun"), password());
		} finally {
			// Stopping in finally frees the SMTP port even when an assertion fails.
			mail.stop();
		}
	}

	@Test
	public void theSdCardBackupBringsBackDreamsAndKeepsThePasswordSettingsOffTheCard() throws IOException {
		// Backup and restore need mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storeDream("One", "First dream", 0);
		storeDream("Two", "Second dream", 101);
		save(true, "moon", "moon", "me@localhost", "");
		SettingsActivity settings = open();
		// Restore stays disabled until a dump exists.
		assertFalse(settings.findViewById(R.id.testSDRestore).isEnabled());

		settings.findViewById(R.id.testSD).performClick();
		assertEquals(settings.getString(R.string.backupSuccess), toast());
		File dump = new File(Environment.getExternalStorageDirectory(), "dreamdiary/diary.dump");
		// ISO-8859-1 maps every byte to one char, so any file decodes; NUL characters are dropped
		// before searching for text.
		String written = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.ISO_8859_1).replace("\0", "");
		assertTrue(written.contains("First dream"));
		// Neither the restore address nor the password hash may appear in the dump.
		assertFalse(written.contains("me@localhost"));
		assertFalse(written.contains(MD5Hasher.hashData("moon")));
		assertTrue(settings.findViewById(R.id.testSDRestore).isEnabled());

		DBUtil db = new DBUtil(settings).open();
		// Empties the dreams so the restore has to bring both back, in order and with type 101
		// kept.
		db.dropDreams();
		settings.findViewById(R.id.testSDRestore).performClick();
		assertEquals(settings.getString(R.string.restoreSuccess), toast());
		assertEquals(2, db.getDreams().size());
		assertEquals("Second dream", db.getDreams().get(1).getContent());
		assertEquals(101, db.getDreams().get(1).getDreamType());
		db.close();
		// The password settings are untouched by the restore, since they never went into the dump.
		assertEquals(MD5Hasher.hashData("moon"), password());
		assertEquals("me@localhost", prefs().getString(SettingsActivity.SAFE_EMAIL, null));
	}
}
