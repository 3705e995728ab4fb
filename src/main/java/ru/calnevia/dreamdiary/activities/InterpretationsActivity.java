/*
 * Lists the keyword interpretations stored for one dream, whose id comes as the "DREAM" long
 * extra, through a cursor adapter that keeps its cursor and database open until onDestroy. A
 * placeholder text shows when the cursor is empty. Any options menu item starts a background fetch
 * of meanings, showing the title-bar spinner until the fetch ends and the cursor is requeried.
 */
package ru.calnevia.dreamdiary.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ru.calnevia.dreamdiary.activities.tasks.FetchMeaningsTask;
import ru.calnevia.dreamdiary.data.DBUtil;

public class InterpretationsActivity extends ListActivity {
	public static final String TAG = "InterpretationsActivity";
	private SimpleCursorAdapter simpleCursorAdapter;
	private DBUtil dbUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before any content is set, and setProgressBarIndeterminateVisibility needs it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        long dreamId = getIntent().getLongExtra("DREAM", -1);
        if (dreamId == -1) {
        	setResult(RESULT_CANCELED);
        	finish();
        }
        
        TextView textView = new TextView(this);
        textView.setText("No interpretation available");
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        getListView().setEmptyView(textView);
        ((ViewGroup) getListView().getParent()).addView(textView);
        getListView().setDrawSelectorOnTop(false);
        
        dbUtil = new DBUtil(getApplicationContext());
        // Stays open for the adapter's cursor and is closed with it in onDestroy.
        dbUtil.open();
        
        simpleCursorAdapter = new SimpleCursorAdapter(this,
                R.layout.interpretation, 
                dbUtil.getInterpretationsCursor(dreamId),
                new String[] {"keyword", "interpretation"},
                new int[] {R.id.keyText, R.id.meaningText});
        

        setListAdapter(simpleCursorAdapter);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		simpleCursorAdapter.getCursor().close();
		dbUtil.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.interpretation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item starts a refetch; the item id is never checked.
		long dreamId = getIntent().getLongExtra("DREAM", -1);
        if (dreamId != -1) {
        	setProgressBarIndeterminateVisibility(true);
        	// This subclass replaces onPostExecute without calling the task's own version, hiding
        	// the spinner and reloading this dream's rows.
        	new FetchMeaningsTask(this){
				@Override
				protected void onPostExecute(Void result) {
					setProgressBarIndeterminateVisibility(false);
					//refresh the cursor
					simpleCursorAdapter.getCursor().requery();
				}
			}.execute(dreamId);
        }
        return true;
	}	
}
