/*
 * Lets the user turn password protection on or off, change the password and recovery email,
 * request an emailed recovery key, and back up or restore data on external storage. All of this
 * state lives in one private preferences file: the on/off flag, the password hash, the email, and
 * the recovery key with its expiry. A save click goes to handleSave, which chooses a path from the
 * checkbox and the stored flag. That path ends in removePassword, in doFinish, or in
 * checkOldPasswd and then doFinish. A recovery key made by the restore button can take the place
 * of the old password when a new password is set.
 */
package ru.calnevia.dreamdiary.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import ru.calnevia.dreamdiary.data.MD5Hasher;
import ru.calnevia.dreamdiary.email.EmailSendUtils;

public class SettingsActivity extends Activity {

    /** Name of the preference file. */
    public static final String DREAM_DIARY_PREFS = "DreamDiaryPrefs";

    /** An entry showing if password protection is turned on. */
    public static final String USE_PASSWORD = "usePassword";

    /** An entry where password hash is stored. */
    public static final String PASSWORD = "password";

    /** An entry where email is stored. */
    public static final String SAFE_EMAIL = "safeEmail";

    /** An entry holding the password restoration key. */
    private static final String RESTORE_KEY = "restoreKey";

    /** An entry holding the expiration time of the password restoration key. */
    private static final String RESTORE_EXP = "restoreExp";

    /** An entry where custom labels usage mode is stored. */
    public static final String USE_LABELS = "useCustomLabels";

    /** Tag for log messages. */
    private static final String TAG = "SettingsActivity";

    /**
     * Character pool for the recovery key: 23 letters, so a 5-letter key has 23^5 = 6,436,343
     * possible values.
     */
    private char[] letters = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n',
    			'o','p','q','r','v','w','x','y','z'};

    @Override
    protected void onCreate(Bundle bundle) {
	super.onCreate(bundle);
	// Must come before setContentView; Android rejects window feature requests once content has
	// been added.
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	setContentView(R.layout.settings_layout);
	// Canceled is the default, so leaving by the back key reports cancel; only the save paths that
	// succeed switch to RESULT_OK.
	setResult(RESULT_CANCELED);
	// Load preferences
	final SharedPreferences prefs = getSharedPreferences(DREAM_DIARY_PREFS, MODE_PRIVATE);
	boolean usePassword = prefs.getBoolean(USE_PASSWORD, false);
	final String savedEmail = prefs.getString(SAFE_EMAIL, "");

	Log.i(TAG, "Email: " + savedEmail);

	// Declare views
	final CheckBox checkBox = (CheckBox)findViewById(R.id.use_pass_cb);
	final EditText newPass = (EditText)findViewById(R.id.pass1);
	final EditText newPassConfirm = (EditText)findViewById(R.id.pass2);
	final EditText safeEmail = (EditText)findViewById(R.id.restore_email_field);
	final EditText oldPass = (EditText)findViewById(R.id.pass3);
	// The editable fields start enabled only when protection is already stored as on.
	checkBox.setChecked(usePassword);
	newPass.setEnabled(usePassword);
	newPassConfirm.setEnabled(usePassword);
	safeEmail.setEnabled(usePassword);
	safeEmail.setText(savedEmail);
	oldPass.setEnabled(usePassword);
	checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView,
		    boolean isChecked) {
		boolean passSet = prefs.getBoolean(USE_PASSWORD, false);
		newPass.setEnabled(isChecked);
		newPassConfirm.setEnabled(isChecked);
		safeEmail.setEnabled(isChecked);
		// The old-password field follows the stored flag, not the checkbox: a stored password must
		// be confirmed both to remove it and to change it, and with none stored the field stays
		// disabled even after checking the box.
		oldPass.setEnabled(passSet);
	    }
	});
	final Button sdButton = (Button)findViewById(R.id.testSD);
	final Button sdRestoreButton = (Button)findViewById(R.id.testSDRestore);
	sdButton.setOnClickListener(new OnClickListener(){

	    @Override
	    public void onClick(View v) {
		String storageState = Environment.getExternalStorageState();
		// Backup needs writable media, while restore below also accepts read-only media.
		if (! Environment.MEDIA_MOUNTED.equals(storageState)){
		    Toast.makeText(SettingsActivity.this, "No writeable media available", Toast.LENGTH_SHORT)
	    		.show();
		} else {
		    DreamsBackupSD backup = new DreamsBackupSD(SettingsActivity.this);
		    try {
			setProgressBarIndeterminateVisibility(true);
			// onBackup runs on the click's thread, and the finally hides the progress indicator
			// after both success and IOException.
			backup.onBackup();
			// Re-checked after a backup because the restore button's state may have changed.
			sdRestoreButton.setEnabled(DreamsBackupSD.readyToRestore());
			// Success
			Toast.makeText(SettingsActivity.this, R.string.backupSuccess, Toast.LENGTH_SHORT)
	    		.show();
		    } catch (IOException e) {
			Log.e(TAG, "Failed saving to SD", e);
			Toast.makeText(SettingsActivity.this, "Backup failed", Toast.LENGTH_SHORT).show();
		    } finally {
			setProgressBarIndeterminateVisibility(false);
		    }
		}
	    }
	 
	});
	sdRestoreButton.setOnClickListener(new OnClickListener(){

	    @Override
	    public void onClick(View v) {
		String storageState = Environment.getExternalStorageState();
		if (! (Environment.MEDIA_MOUNTED.equals(storageState) || 
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))){
		    Toast.makeText(SettingsActivity.this, "No media available", Toast.LENGTH_SHORT)
	    		.show();
		} else {
		    DreamsBackupSD backup = new DreamsBackupSD(SettingsActivity.this);
		    setProgressBarIndeterminateVisibility(true);
		    try {
			backup.onRestore();
			// Success
			Toast.makeText(SettingsActivity.this, R.string.restoreSuccess, Toast.LENGTH_SHORT)
	    		.show();
		    } catch (IOException e) {
			Log.e(TAG, "Failed restoring from SD", e);
			Toast.makeText(SettingsActivity.this, "Restore failed", Toast.LENGTH_SHORT).show();
		    } finally {
			setProgressBarIndeterminateVisibility(false);
		    }
		}
		
	    }
	});
	sdRestoreButton.setEnabled(DreamsBackupSD.readyToRestore());
	// Buttons
	final Button saveButton = (Button)findViewById(R.id.save_settings);
	final Button cancelButton = (Button)findViewById(R.id.cancel_settings);
	final Button restoreButton = (Button)findViewById(R.id.restore_password);
	// Uses the saved email, not the field, so a newly typed address counts only after it has been
	// saved.
	restoreButton.setEnabled(!"".equals(savedEmail));
	restoreButton.setOnClickListener(new OnClickListener(){

	    @Override
	    public void onClick(View v) {
		StringBuilder sb = new StringBuilder();
		Random rnd = new SecureRandom();
		int l = letters.length;
		for (int i = 0; i < 5; ++i){
		    sb.append(letters[rnd.nextInt(l)]);
		}
		Editor editor = prefs.edit();
		String key = sb.toString();
		editor.putString(RESTORE_KEY, key);
		// Expiry is now plus 86,400,000 ms (24 hours); the L suffixes keep the product in long
		// arithmetic.
		editor.putLong(RESTORE_EXP, System.currentTimeMillis() + 24L * 60L * 60L * 1000L);
		// The key is committed before the mail is sent, so it stays stored even if sending fails.
		editor.commit();
		// Stays disabled until RestoreTask.onPostExecute enables it again, which blocks a second
		// request while one is running.
		restoreButton.setEnabled(false);
		// send the mail
		RestoreTask task = new RestoreTask();
		// params[0] is the key and params[1] is the recipient address.
		task.execute(new String[]{key, savedEmail});
	    }});
        saveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        	handleSave(prefs, savedEmail, checkBox, newPass, newPassConfirm, safeEmail, oldPass);
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                newPass.setText("");
                newPassConfirm.setText("");
                oldPass.setText("");
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    
    private class RestoreTask extends AsyncTask<String, Void, Boolean>{
	@Override
	protected Boolean doInBackground(String... params) {
	    try {
		String message = getString(R.string.restore_email_body);
		message = String.format(message, params[0]);
		EmailSendUtils.sendMessage(params[1], message, getString(R.string.restore_email_subject));
	    } catch (Exception e) {
		Log.e(TAG, "Password reset failed.", e);
		return Boolean.FALSE;
	    } 

	    return Boolean.TRUE;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    if (Boolean.TRUE.equals(result)){
		toast(getString(R.string.restore_key_sent));
	    } else {
		toast("Password reset failed.");
	    }
	    ((Button)findViewById(R.id.restore_password)).setEnabled(true);
	}
    }
    
    /**
     * The checkbox (wanted state) and the stored flag (current state) give four exclusive cases,
     * so at most one of the if blocks below runs even though they are not chained with else.
     */
    private void handleSave(SharedPreferences prefs, String savedEmail, CheckBox checkBox, EditText newPass, EditText newPassConfirm, final EditText safeEmail, EditText oldPass){
	boolean enabled = checkBox.isChecked();
	boolean usePassword = prefs.getBoolean(USE_PASSWORD, false);
	// 1. !enabled && !usePassword -> finish
	if (! enabled && ! usePassword){
	    newPass.setText("");
	    newPassConfirm.setText("");
	    oldPass.setText("");
	    setResult(RESULT_OK);
	    finish();
	}
	// 2. !enabled && usePassword -> deletePass
	if (! enabled && usePassword){
	    removePassword(prefs, newPass, newPassConfirm, oldPass);
	}
	// 3. enabled && !usePassword
	if (enabled && ! usePassword){
	    String pass1 = newPass.getText().toString();
	    String pass2 = newPassConfirm.getText().toString();
	    if (pass1 == null || "".equals(pass1) || pass2 == null || "".equals(pass2)){
		toast(getString(R.string.password_enter));
	    }else if (pass2.equals(pass1)){
		// No password is stored yet, so no old password is asked for; the new one is hashed and
		// saved.
		doFinish(prefs, newPass, newPassConfirm, oldPass, safeEmail, pass1, true);
    	    }else {
    		toast(getString(R.string.password_not_match));
    	    }
	}
	// 4.enabled && usePassword pass1 != "" && pass1.equals(pass2) -> set new password
	if (enabled && usePassword){
	    String pass1 = newPass.getText().toString();
	    String pass2 = newPassConfirm.getText().toString();
	    // If either new field is empty, only an email change is considered; when the email also
	    // matches the saved one, nothing happens and the activity stays open with no message.
	    if (pass1 == null || "".equals(pass1) || pass2 == null || "".equals(pass2)){
		// check email
		if (! safeEmail.getText().toString().equals(savedEmail)){
		    checkOldPasswd(prefs, newPass, newPassConfirm, safeEmail, oldPass, pass1, false);
		}
	    } else if (pass2.equals(pass1)){
		checkOldPasswd(prefs, newPass, newPassConfirm, safeEmail, oldPass, pass1, true);
    	    }else {
    		toast(getString(R.string.password_not_match));
    	    }
	    
	}
    }
    
    /**
     * The old password is required for every change. When the password itself is changing and a
     * recovery key exists, an entered value equal to the key is accepted in place of the old
     * password, as long as the key has not expired.
     */
    private void checkOldPasswd(SharedPreferences prefs, EditText newPass, EditText newPassConfirm, EditText safeEmail, EditText oldPass, String pass1, boolean changePass){
	String oldPassString = prefs.getString(PASSWORD, null);
	String oldPassEntered = oldPass.getText().toString();
	if (oldPassEntered == null || "".equals(oldPassEntered)){
	    toast(getString(R.string.input_current));
	}else {
	    if (changePass && ! "".equals(prefs.getString(RESTORE_KEY, ""))){
		if (prefs.getString(RESTORE_KEY, "").equals(oldPassEntered)){
		    // restore password
		    if (prefs.getLong(RESTORE_EXP, 0L) > System.currentTimeMillis()){
			doFinish(prefs, newPass, newPassConfirm, oldPass, safeEmail, pass1, changePass);
			return;
		    } else {
			// After an expired key, control falls through to the normal hash comparison, which
			// decides the outcome.
			Toast.makeText(this, getString(R.string.restore_expired), Toast.LENGTH_SHORT).show();
		    }
		}
	    }
	    // Only the hash is stored, so the entered text is hashed before comparing.
	    if (MD5Hasher.hashData(oldPassEntered).equals(oldPassString)){
    		doFinish(prefs, newPass, newPassConfirm, oldPass, safeEmail, pass1, changePass);
    	    } else {
    		toast(getString(R.string.password_incorrect));
    	    }
	}
    }
    
    /**
     * Sets the flag, and the email from its field is always written. The new hash is written, and
     * the recovery key and expiry cleared, only when changePass is true, so a used key cannot work
     * again.
     */
    private void doFinish(SharedPreferences prefs, EditText newPass, EditText newPassConfirm, EditText oldPass, EditText safeEmail, String pass1, boolean changePass){
	Editor editor = prefs.edit();
	editor.putBoolean(USE_PASSWORD, true);
	if (changePass){
	    editor.putString(PASSWORD, MD5Hasher.hashData(pass1));
	    editor.remove(RESTORE_KEY);
	    editor.remove(RESTORE_EXP);
	}
	editor.putString(SAFE_EMAIL, safeEmail.getText().toString());
	editor.commit();
	newPass.setText("");
	newPassConfirm.setText("");
	oldPass.setText("");
	setResult(RESULT_OK);
	finish();
    }
    
    /**
     * Needs the real old password; the recovery key is not accepted here. The stored email and any
     * recovery key are left in place.
     */
    private void removePassword(SharedPreferences prefs, EditText newPass, EditText newPassConfirm, EditText oldPass){
	String oldPassString = prefs.getString(PASSWORD, null);
	String oldPassEntered = oldPass.getText().toString();
	if (oldPassEntered == null || "".equals(oldPassEntered)){
	    toast(getString(R.string.input_current));
	}else if (MD5Hasher.hashData(oldPassEntered).equals(oldPassString)){
	    Editor editor = prefs.edit();
	    editor.putBoolean(USE_PASSWORD, false);
	    // For SharedPreferences, putString with null works like removing the key.
	    editor.putString(PASSWORD, null);
	    editor.commit();
	    newPass.setText("");
	    newPassConfirm.setText("");
	    oldPass.setText("");
	    setResult(RESULT_OK);
	    finish();
	} else {
	    toast(getString(R.string.password_incorrect));
	}
    }
    
    private void toast(String string){
	Toast.makeText(this, string, Toast.LENGTH_LONG).show();
    }
}
