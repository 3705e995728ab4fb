/*
 * Shows one stored dream, loaded by the id in the launching intent's "DREAM" extra, with its date,
 * text and type icon, and feeds its keywords to the ad view. The options menu opens the editor, a
 * share chooser, a full-screen view, a text-to-speech check or interpretations, each as a separate
 * activity. The `dream` field is set by `update` and read by the full-screen, share and speech
 * paths. An editor result with RESULT_OK reloads the dream, and a speech-check result goes on to
 * `textToSpeech`. The speech wrapper is built in `onCreate`, shut down in `onDestroy`, and when it
 * is absent the speak menu item is removed.
 */
package ru.calnevia.dreamdiary.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.calnevia.dreamdiary.activities.editor.DreamEditorActivity;
import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.ShareAdapter;
import ru.calnevia.dreamdiary.data.ShareOption;
import ru.calnevia.dreamdiary.data.objecs.Dream;

public class ViewDreamActivity extends Activity{

	private static final String TAG = "ViewDreamActivity";

	/**
	 * Request code for the editor; `onActivityResult` reloads the dream only for this code with
	 * RESULT_OK.
	 */
	private static final int EDIT_REQUEST_CODE = 0;
	
	/**
	 * Request code for interpretations; `onActivityResult` does not check for it, so that result
	 * is ignored.
	 */
	private static final int INTERPRETATIONS_REQUEST_CODE = 3;
	
	/**
	 * Preference key read by `displayAlert`; its default of true means the tip appears until the
	 * first time it is shown.
	 */
	private static final String FULLSCREEN_TIP_SHOW = "fullscreen_tip_show";
	
	/**
	 * Null until `update` loads a dream for an id other than -1; `runFS`, the share click handler
	 * and `textToSpeech` all read it.
	 */
	private Dream dream;
	
	/**
	 * Stays null when its constructor throws; `onCreateOptionsMenu` then drops the speak item and
	 * `onDestroy` skips `shutdown`.
	 */
	private TTSWrapper wrapper; 
	
	/**
	 * Short date style of the default locale, used for the date label.
	 */
	private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_dream);
        
        // Catching Throwable rather than Exception means errors raised while building the wrapper
        // also just leave it null instead of ending the activity.
        try {
			wrapper = new TTSWrapper(this, getApplicationContext());
		}catch (Throwable t) {
			// text-to-speech is unavailable; the speak menu item gets removed
		}
        
        TextView dreamText = (TextView) findViewById(R.id.dream);
        dreamText.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				runFS();
				// Returning true marks the long press as handled.
				return true;
			}
		});
        
        // -1 is the fallback when the extra is absent; `update` ignores -1, so the views keep
        // their layout contents and `dream` stays null.
        update(getIntent().getLongExtra("DREAM", -1));
        displayAlert();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wrapper != null) {
            wrapper.shutdown();
        }
    }
    
    private void displayAlert(){
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	boolean showTip = sp.getBoolean(FULLSCREEN_TIP_SHOW, true);
    	Log.i(TAG, "FS tip: " + showTip);
    	if(showTip){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.fullscreen_help))
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                // The dialog is not cancelable, so this button is the only way to
			                // close it.
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
			// The flag is cleared right after the dialog is shown, not when OK is pressed, so the
			// tip appears once even if the activity is left with it open.
			sp.edit().putBoolean(FULLSCREEN_TIP_SHOW, false).commit();
		}    	
    }
    
	/**
	 * Fetches current data from DB
	 */
	private void update(long dreamId){
		if(dreamId != -1){
			DBUtil dbUtil = new DBUtil(getApplicationContext());
			try{
				dbUtil.open();
				// The result is used without a null check.
				dream = dbUtil.getDream(dreamId);
				List<String> keywords = dbUtil.getKeywords(dream.getId());
				// Keywords are joined with a trailing space each, e.g. ["sea", "flying"] gives
				// "sea flying ".
				if(keywords != null && keywords.size() > 0){
					StringBuilder sb = new StringBuilder();
					for(String string : keywords){
						sb.append(string).append(" ");
					}
					AdView adView = (AdView)findViewById(R.id.ad);
					adView.setKeywords(sb.toString());
				}
				
				TextView dateLabel = (TextView) findViewById(R.id.dt_label);
				TextView dreamText = (TextView) findViewById(R.id.dream);
				ImageView typeIcon = (ImageView) findViewById(R.id.dream_editor_pic);

				// Codes 0 to 4 have their own icons; any other value, including -1 and custom
				// label ids, gets the unknown icon.
				switch (dream.getDreamType()) {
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
				dateLabel.setText(df.format(dream.getDateRecorded()));
				dreamText.setText(dream.getContent());
			}finally{
				// Runs in finally, so the database is closed even if a lookup throws.
				dbUtil.close();
			}
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).
			inflate(R.menu.dream_view_options_menu, menu);
		if(null == wrapper){
			menu.removeItem(R.id.speak);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The id is read again from the launching intent, not from the loaded dream.
		long dreamId = getIntent().getLongExtra("DREAM", -1);
		switch (item.getItemId()) {
		case R.id.edit_dream_item:
				Intent i = new Intent(ViewDreamActivity.this, DreamEditorActivity.class);
				Bundle b = new Bundle();
				b.putLong("DREAM", dreamId);
				i.putExtras(b);
				startActivityForResult(i, EDIT_REQUEST_CODE);
			break;
		case R.id.export_dream_item:
			showExportOptions();
			break;
		case R.id.view_fullscreen_item:
			runFS();
			break;
		case R.id.speak:
			if(null != wrapper){
				Intent checkIntent = new Intent();
				// The check action comes from the wrapper; its result arrives under SPEECH_CHECK
				// and is passed to `textToSpeech`.
				checkIntent.setAction(wrapper.getCheckTtsData());
		        startActivityForResult(checkIntent, SPEECH_CHECK);
			}
			break;
		case R.id.interpret:
			Intent j = new Intent(ViewDreamActivity.this, InterpretationsActivity.class);
			Bundle b2 = new Bundle();
			b2.putLong("DREAM", dreamId);
			j.putExtras(b2);
			startActivityForResult(j, INTERPRETATIONS_REQUEST_CODE);			
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Request code for the full-screen view; `onActivityResult` does not handle it.
	 */
	private static final int FULLSCREEN_VIEW_CALLBACK = 1;
	
	private void runFS(){
		Intent i = new Intent(ViewDreamActivity.this, DreamFullScreenView.class);
		Bundle b = new Bundle();
		// Only the text is sent, not the id, so the full-screen view needs no database access.
		b.putString("DREAM", dream.getContent());
		i.putExtras(b);
		startActivityForResult(i, FULLSCREEN_VIEW_CALLBACK);
	}
    
	private List<ShareOption> buildExportList(){
		List<ShareOption> result = new ArrayList<ShareOption>();
    	// Asks for every activity that accepts text/plain ACTION_SEND; MATCH_DEFAULT_ONLY keeps
    	// only those that accept implicit intents via the default category.
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
		PackageManager pManager = getPackageManager();
		List<ResolveInfo> ri = pManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		for (ResolveInfo resolveInfo : ri) {
			result.add(new ShareOption(resolveInfo.loadLabel(pManager).toString(), 
					resolveInfo.loadIcon(pManager), resolveInfo));
		}
		
		return result;
	}
	
	/**
	 * Request code whose result `onActivityResult` forwards to `textToSpeech` with its result
	 * code.
	 */
	private static final int SPEECH_CHECK = 123;
	
    private void showExportOptions(){
    	List<ShareOption> list = buildExportList();
    	if(list.isEmpty()){
    		Toast.makeText(this, "You have no applicable applications installed.", Toast.LENGTH_LONG).show();
    	}else{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.choose_export_method);
    		builder.setAdapter( new ShareAdapter(this, list), new DialogInterface.OnClickListener() {
			    
    			public void onClick(DialogInterface dialog, int which) {
			        AlertDialog alertDialog = (AlertDialog) dialog;
			        // The cast works because the list holds ShareOption items built by
			        // `buildExportList`.
			        ShareOption so =  (ShareOption) alertDialog.getListView().
			        		getItemAtPosition(which);	
			        Intent shareIntent = new Intent(Intent.ACTION_SEND);
			        // The explicit class name sends the intent straight to the chosen app, with no
			        // system chooser.
			        shareIntent.setClassName(so.getResolveInfo().activityInfo.packageName
			        		, so.getResolveInfo().activityInfo.name);
			        shareIntent.setType("text/plain");
			    	shareIntent.putExtra(Intent.EXTRA_SUBJECT, dream.getName());
			    	shareIntent.putExtra(Intent.EXTRA_TEXT, dream.getContent());
			    	// Request code 567 has no branch in `onActivityResult`.
			    	startActivityForResult(shareIntent,567);
			    }
			});
    		
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // `data` is read only on RESULT_OK, which the editor sets along with a "DREAM" extra after
        // saving.
        if (requestCode == EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
        	long dreamId = data.getLongExtra("DREAM", -1);
        	update(dreamId);
        	Toast.makeText(getApplicationContext(), R.string.dream_saved, Toast.LENGTH_SHORT).show();
        } else if (requestCode == SPEECH_CHECK) {
        	textToSpeech(resultCode);
		} 

	}
	
	private void textToSpeech(int resultCode) {
		// A result equal to the wrapper's pass value speaks the dream text; any other value opens
		// the voice-data install action.
		if (resultCode == wrapper.getCheckVoiceDataPass()) {
			wrapper.speak(dream.getContent());
		} else {
			// missing data, install it
			Intent installIntent = new Intent();
			installIntent.setAction(wrapper.getInstallVoiceData());
			startActivity(installIntent);
		}
	}
	
}
