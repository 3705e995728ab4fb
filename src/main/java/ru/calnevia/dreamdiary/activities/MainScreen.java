/*
 * Start screen with two buttons. The first opens the dream list, but when the USE_PASSWORD
 * preference is on it first shows a password dialog. The second opens the editor for a new dream.
 * The dialog hashes what is typed with MD5Hasher and compares the result with the stored PASSWORD
 * string, so that preference must hold the same lower-case hex hash form. The options menu leads
 * to the general preferences and to the security settings.
 */
package ru.calnevia.dreamdiary.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.calnevia.dreamdiary.activities.editor.DreamEditorActivity;
import ru.calnevia.dreamdiary.data.MD5Hasher;

/**
 * The start screen: see the dreams (behind the password when one is set) or write a new one.
 */
public class MainScreen extends Activity {

	/**
	 * Passed to showDialog. onCreateDialog ignores the id and always builds the password dialog.
	 */
	private static final int PASSWORD_DIALOG_ID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The preference is read on every click, so a change made in the security settings
				// applies without recreating this screen.
				SharedPreferences prefs = getSharedPreferences(SettingsActivity.DREAM_DIARY_PREFS, MODE_PRIVATE);
				if (prefs.getBoolean(SettingsActivity.USE_PASSWORD, false)) {
					// showDialog builds the dialog once through onCreateDialog and reuses it on
					// later calls, which is why the input is cleared before each dismiss.
					showDialog(PASSWORD_DIALOG_ID);
				} else {
					startActivity(new Intent(MainScreen.this, DreamsActivity.class));
				}
			}
		});
		findViewById(R.id.Button02).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainScreen.this, DreamEditorActivity.class));
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.enter_password);
		dialog.setContentView(R.layout.pass_dialog);
		final EditText input = (EditText) dialog.findViewById(R.id.pass_input);
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no stored password this is null, and equals with a null argument returns
				// false, so every entry is refused.
				String password = getSharedPreferences(SettingsActivity.DREAM_DIARY_PREFS, MODE_PRIVATE)
						.getString(SettingsActivity.PASSWORD, null);
				if (MD5Hasher.hashData(input.getText().toString()).equals(password)) {
					// Cleared so the reused dialog opens empty the next time.
					input.setText("");
					dialog.dismiss();
					startActivity(new Intent(MainScreen.this, DreamsActivity.class));
				} else {
					Toast.makeText(MainScreen.this, R.string.password_incorrect, Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				input.setText("");
				dialog.dismiss();
			}
		});
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings_item:
			startActivity(new Intent(this, PreferencesActivity.class));
			break;
		case R.id.security_item:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		default:
			break;
		}
		// Returns true for every item, including unknown ones, so each selection counts as
		// handled.
		return true;
	}
}
