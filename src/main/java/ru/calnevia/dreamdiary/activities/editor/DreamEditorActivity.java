/*
 * Edits a new or existing dream. `onCreate` loads custom labels and, for an id other than -1,
 * fills the name, content, date, type and keyword views from the stored dream. The date and type
 * dialogs write into the `dream` field, creating it lazily, and voice recognition appends text to
 * the content field. `saveDream` validates the name, content and keywords, then inserts or updates
 * the dream and its keywords. It returns the id as a "DREAM" extra with RESULT_OK and requests a
 * backup. Back asks whether to save, and cancel returns RESULT_CANCELED.
 */
package ru.calnevia.dreamdiary.activities.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.calnevia.dreamdiary.activities.BackupWrapper;
import ru.calnevia.dreamdiary.activities.R;
import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.objecs.Dream;
import ru.calnevia.dreamdiary.data.objecs.Label;

public class DreamEditorActivity extends Activity {

	private static final String TAG = "DreamEditorActivity";
	
	/**
	 * Ids passed to `showDialog`, which Android routes to `onCreateDialog`.
	 */
	protected static final int DATE_DIALOG_ID = 0;
	
	protected static final int TYPE_DIALOG_ID = 1;
	
	private DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT); 
	
	/**
	 * Null for a new dream until the date or type dialog creates one; `saveDream` creates one if
	 * it is still null.
	 */
	private Dream dream;
	
	/**
	 * Loaded once in `onCreate`; both `getDreamText` and the type dialog map label ids and
	 * positions through this list.
	 */
	private List<Label> mCustomLabels;
	
	/**
	 * Helper class to facilitate keyword view management.
	 */
	KeywordsViewMediator mMediator;
	
	/**
	 * Null when its constructor throws, in which case `saveDream` skips the backup request.
	 */
	private BackupWrapper mBackupWrapper;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_view);
        // Labels load before the dream below, because `getDreamText` needs them. `open` is called
        // outside the try, so if it throws, `close` is not reached.
        DBUtil dbUtil = new DBUtil(getApplicationContext());
        dbUtil.open();
        try{
        	mCustomLabels = dbUtil.getLabels();
        }finally{
        	dbUtil.close();
        }
       
        mMediator = new KeywordsViewMediator((LinearLayout)findViewById(R.id.keywordsView), this);
        try {
			mBackupWrapper = new BackupWrapper();
		} catch (Throwable t) {
			Log.e(TAG, "Failed to load backup manager", t);
		}
        

        // -1 means no dream was passed, so the editor starts empty.
        long dreamId = getIntent().getLongExtra("DREAM", -1);
        
        prepareVoiceRecognition();
        
        // add a click listener to the button
        Button mPickDate = (Button) findViewById(R.id.seenDateButton);
        mPickDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });
        
        findViewById(R.id.dream_editor_pic).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showDialog(TYPE_DIALOG_ID);
            }
        });
        
        if(dreamId != -1){
    		DBUtil dbUtil2 = new DBUtil(getApplicationContext());
    		try{
    			dbUtil2.open();
    			dream = dbUtil2.getDream(dreamId);
    			EditText nameField = (EditText) findViewById(R.id.dreamNameField);
    			EditText contentField = (EditText) findViewById(R.id.dream_content_input);
    			updateDateUI();
    			// A type of -1 leaves the type text and icon as the layout defines them.
    			if(dream.getDreamType() != -1){
    				updateDreamTypeUI(getDreamText(), dream.getDreamType());
    			} 
    			nameField.setText(dream.getName());
    			contentField.setText(dream.getContent());
    			mMediator.setKeywords(dbUtil2.getKeywords(dreamId));
    		}finally{
    			dbUtil2.close();
    		}
    	}
    }
    
    private String getDreamText() {
    	// Types above 5 are looked up as custom label ids; otherwise, or when no label id matches,
    	// the type is used as an index into dream_type_list.
    	if(dream.getDreamType() > 5){
			for (Label label : mCustomLabels) {
				if(label.getId() == dream.getDreamType()){
					return label.getLabel();
				}
			}
		}
		return getResources().getStringArray(R.array.dream_type_list)[dream.getDreamType()];
    }
    
    private void prepareVoiceRecognition(){
    	PackageManager pm = getPackageManager();
    	// Finds activities that can handle speech recognition; the speak button is made visible
    	// only if at least one exists.
    	List<ResolveInfo> activities = pm.queryIntentActivities(
    			new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    	if (activities == null || activities.size() == 0) {
    		Log.w(TAG, "No voice recognition present");
    	} else {
    		Button voice = (Button) findViewById(R.id.speak_btn);
			voice.setVisibility(View.VISIBLE);
			voice.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 
					   handleVoiceInput();
					}
			});
    	}
    }
    
    /**
     * Request code for speech recognition, checked in `onActivityResult`.
     */
    private static final int RECOGNIZER = 44;
    
    protected void handleVoiceInput() {
    	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    	// The free-form model suits dictating open text rather than search phrases.
    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    startActivityForResult(intent, RECOGNIZER);
    }

	/**
     * Sets a new dream date to UI
     */
    private void updateDateUI(){
    	EditText dateField = (EditText) findViewById(R.id.seenDateField);
    	dateField.setText(sdf.format(dream.getDateRecorded()));
    }
    
    private void updateDreamTypeUI(String item, int id){
    	TextView typeText = (TextView) findViewById(R.id.type_text);
    	ImageView typeIcon = (ImageView) findViewById(R.id.dream_editor_pic);
    	typeText.setText(item);
    	// Same id-to-icon mapping as in ViewDreamActivity: 0 to 4 get icons, anything else the
    	// unknown icon.
    	switch (id) {
		case 0:
			typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.funny));
			break;
		case 1:
			typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.sad));
			break;
		case 2:
			typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.crazy));
			break;
		case 3:
			typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.nightmare));
			break;
		case 4:
			typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.romantic));
			break;
		default:
			typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
			break;
		}
    	
    	
    }
    
    
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
        	// The picker starts at today, not at the dream's stored date. The listener reuses this
        	// Calendar.
        	final Calendar c = Calendar.getInstance();
        	int mYear = c.get(Calendar.YEAR);
    		int mMonth = c.get(Calendar.MONTH);
    		int mDay = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // `set(year, month, day)` keeps the hour, minute and second from
                                // when the dialog was built, so those fields come from that time.
                                c.set(year, monthOfYear, dayOfMonth);
                                if(dream == null){
                                	dream = new Dream();
                                }
                                dream.setDateRecorded(c.getTime());
                                updateDateUI();
                            }
                        }, mYear, mMonth, mDay);
        case TYPE_DIALOG_ID:
        	// Android caches dialogs built here by id, so this list is assembled only the first
        	// time the dialog opens.
        	final CharSequence[] itemsPreset = getResources().getStringArray(R.array.dream_type_list);
        	int index = 0;
    		// Presets come first and custom labels after. Position p at or above
    		// itemsPreset.length maps to mCustomLabels.get(p - itemsPreset.length), e.g. with 6
    		// presets, position 7 gives label 1.
    		// Read only when the dialog is first built, so later changes to useCustomLabels do not
    		// reach a dialog that already exists.
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		boolean useLabels = sp.getBoolean("useCustomLabels", false);
    		// Sized for presets plus labels, e.g. 6 presets and 2 labels with the option on give 8
    		// items.
    		final CharSequence[] items = new CharSequence[itemsPreset.length + (useLabels ? mCustomLabels.size() : 0)];
        	for (CharSequence charSequence : itemsPreset) {
    			items[index++] = charSequence;
    		}
    		if(useLabels){
				for (Label customLabel : mCustomLabels) {
    				items[index++] = customLabel.getLabel();
				}
    		}
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(getString(R.string.select_dream_type));
        	// -1 means no item is preselected.
        	builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int item) {
        	    	if(dream == null){
        	    		dream = new Dream();
        	    	}
        	    	String dreamTypeText = items[item].toString();
        	        // A preset stores its list position as the type, while a custom label stores
        	        // its own id and shows its label text.
        	        if(item < itemsPreset.length){
        	        	dream.setDreamType(item);
        	        }else{
						dream.setDreamType(mCustomLabels.get(item - itemsPreset.length).getId());
        	        	dreamTypeText = mCustomLabels.get(item - itemsPreset.length).getLabel();
        	        }
        	        
        	        dialog.dismiss();
    	        	// The list position, not the stored type, is passed, so a custom label at a
    	        	// position of 5 or more shows the unknown icon.
    	        	updateDreamTypeUI(dreamTypeText, item);
        	    }
        	});
        	return builder.create();
        }
        return null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	// Only the recognizer result is handled here; `super` is still called for every request
    	// code.
    	if(requestCode == RECOGNIZER) {
    		if (resultCode == RESULT_OK) {
    			EditText dreamContent = (EditText) findViewById(R.id.dream_content_input);
    			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    			if(results != null && results.size() > 0) {
    				Log.d(TAG, results.toString());
    				// The top-ranked match is appended directly to the existing text, with no
    				// separator.
    				dreamContent.getText().append(results.get(0));
    			}else {
    				Log.d(TAG, "It's null");
    			}
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).
			inflate(R.menu.edit_menu, menu);
		return true;
	}
    
    @Override
    public void onBackPressed() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
           // Not cancelable. "Yes" calls `saveDream`, which finishes only on valid input, so
           // invalid input keeps the editor open after the toast.
           builder.setMessage("Do you want to save your changes?")
                  .setCancelable(false)
                  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          saveDream();
                      }
                  })
                  .setNegativeButton("No", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          dialog.cancel();
                          // RESULT_CANCELED makes ViewDreamActivity skip its reload.
                          setResult(RESULT_CANCELED);
                      	  finish();
                      }
                  });
           AlertDialog alert = builder.create();
           alert.show();
   }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save_item:
			saveDream();
			break;
		case R.id.cancel_item:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	private void saveDream(){
		DBUtil dbUtil = new DBUtil(getApplicationContext());
		try{
			dbUtil.open();
			EditText nameField = (EditText) findViewById(R.id.dreamNameField);
			EditText contentField = (EditText) findViewById(R.id.dream_content_input);
			// Reusing the field keeps any date or type already set through the dialogs.
			Dream dreamToSave = dream;
			if(dreamToSave == null){
				dreamToSave = new Dream();
			}
			dreamToSave.setContent(contentField.getText().toString());
			dreamToSave.setName(nameField.getText().toString());
			// Name and content must both be non-empty; otherwise nothing is written and an
			// invalid-input toast is shown.
			if(!(dreamToSave.getName() == null || "".equals(dreamToSave.getName())) &&
					!(dreamToSave.getContent() == null || "".equals(dreamToSave.getContent()))){
				List<String> keywords = mMediator.getKeywords();
				for(String string : keywords){
					// Rejects any keyword containing a comma or a space, e.g. "red car", before
					// any write. The finally block still closes the database.
					if(string.contains(",") || string.contains(" ")){
						Toast.makeText(this, "Keywords should not have commas! " +
			            		"Please, enter one word per field.", 
			            		Toast.LENGTH_LONG).show();
			            return;
					}
				}
				// A null id means the dream was never stored; `persistDream`'s return value
				// becomes its id, so keywords can be linked to it next.
				if(dreamToSave.getId() == null){
					dreamToSave.setId(dbUtil.persistDream(dreamToSave));
				}else{
					dbUtil.updateDream(dreamToSave);
				}
				dbUtil.persistKeywords(dreamToSave.getId(), keywords);
				Intent data = new Intent();
				// ViewDreamActivity reads this extra in `onActivityResult` to reload the saved
				// dream.
				data.putExtra("DREAM", dreamToSave.getId());
				setResult(RESULT_OK, data);
				if(mBackupWrapper != null){
					mBackupWrapper.requestBackup(DreamEditorActivity.this);
				}
				finish();
			}else{
				Toast.makeText(getApplicationContext(), R.string.invalid_input, Toast.LENGTH_LONG).show();
			}
		}finally{
			dbUtil.close();
		}
	}
}
