/*
 * Edits the user's labels. It loads them from DBUtil into table rows and tags each EditText with
 * its Label object. Removing a row records that Label in deletedLabels. Saving first checks for
 * duplicate names, then starts a background task that processes each remaining label and deletes
 * the removed ones. The activity finishes with RESULT_OK without waiting for that task. Cancel
 * finishes with RESULT_CANCELED and writes nothing.
 */
package ru.calnevia.dreamdiary.activities.labels;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.calnevia.dreamdiary.activities.R;
import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.objecs.Label;

public class CustomLabelsActivity extends Activity {

	private static final String TAG = "CustomLabelsActivity";

	private TableLayout mTableLayout;

	/**
	 * Labels removed from the table since loading. SaveLabelsAsyncTask deletes them from the
	 * database and then clears the list.
	 */
	private List<Label> deletedLabels = new ArrayList<Label>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.labels_setup);

		Button addBtn = (Button) findViewById(R.id.addLabelButton);
		mTableLayout = (TableLayout) findViewById(R.id.tableLayout);
		addBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank Label whose text is filled in from its EditText by getLabels at save
				// time.
				createNewLabel(new Label());
			}
		});

		Button saveBtn = (Button) findViewById(R.id.saveLabels);
		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSave();
			}
		});
		
		Button cancelBtn = (Button) findViewById(R.id.deleteLabels);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}			
		});
		
		// The database is opened only for this synchronous load and is closed in finally, even if
		// reading fails.
		DBUtil dbUtil = new DBUtil(getApplicationContext());
		dbUtil.open();
		try {
			setLabels(dbUtil.getLabels());
		} finally {
			dbUtil.close();
		}
	}

	/**
	 * Unlike the keyword editor, this has no row limit. A count above 1 means at least one label
	 * row besides the trailing fixed child.
	 */
	private void buttonToggle() {
		int childCount = mTableLayout.getChildCount();
		if (childCount > 1) {
			findViewById(R.id.noLabelsText)
					.setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.noLabelsText).setVisibility(
					View.VISIBLE);
		}
	}

	public List<Label> getLabels() {
		List<Label> labels = new ArrayList<Label>();
		int count = mTableLayout.getChildCount();
		// Skips the last child. Each tagged Label gets its current text written into it in place,
		// so the returned list holds the same objects that were tagged on the rows.
		for (int i = 0; i < count - 1; i++) {
			TableRow row = (TableRow) mTableLayout.getChildAt(i);
			EditText editText = (EditText) row.getChildAt(0);

			Label label = (Label) editText.getTag();
			label.setLabel(editText.getText().toString());

			labels.add(label);
		}
		return labels;
	}

	public void setLabels(List<Label> labels) {
		Log.d(TAG, "Labels loaded: " + labels.size());
		for (Label label : labels) {
			createNewLabel(label);
		}
	}

	private void createNewLabel(final Label value) {
		final TableRow tableRow = new TableRow(this);

		EditText editText = new EditText(this);
		if (value != null) {
			editText.setText(value.getLabel());
		}
		// The tag carries the Label object; getLabels and the remove handler read it back from
		// here.
		editText.setTag(value);
		tableRow.addView(editText);

		final Button rmButton = new Button(this);
		rmButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.remove_button));
		rmButton.setWidth(32);
		rmButton.setHeight(32);
		rmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rmButton.setOnClickListener(null);
				EditText editText = (EditText) tableRow.getChildAt(0);
				// Recorded so the removal reaches the database on save. If the user cancels, the
				// list is simply dropped.
				deletedLabels.add((Label) editText.getTag());
				mTableLayout.removeView(tableRow);
				buttonToggle();
			}

		});
		tableRow.addView(rmButton);

		mTableLayout.addView(tableRow, mTableLayout.getChildCount() - 1);

		buttonToggle();
	}

	private void handleSave() {
		List<Label> labels = getLabels();

		// Checking duplicates
		HashSet<String> names = new HashSet<String>();
		// The comparison is exact and case-sensitive, so "Work" and "work" both pass. The first
		// repeated name shows a toast and aborts the save before anything is written.
		for (Label label : labels) {
			Log.d(TAG, "Checking: " + label.getLabel());
			if(names.contains(label.getLabel())) {
				Log.d(TAG, "Not passed");
				Toast.makeText(this, R.string.duplicate_labels_error, Toast.LENGTH_LONG).show();
				return;
			} else {
				Log.d(TAG, "Passed");
				names.add(label.getLabel());
			}
		}
		
		Log.d(TAG, "Saving labels: " + labels.size());

		// The write runs after the activity has set RESULT_OK and finished, so the caller may see
		// the result before the database is updated.
		new SaveLabelsAsyncTask().execute(labels.toArray(new Label[labels.size()]));

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Updates remaining labels first and then deletes removed ones, reading deletedLabels from the
	 * enclosing activity.
	 */
	private class SaveLabelsAsyncTask extends AsyncTask<Label, Void, Void> {
		@Override
		protected Void doInBackground(Label... params) {
			DBUtil dbUtil = new DBUtil(getApplicationContext());
			dbUtil.open();
			try {
				for(Label label: params) {
					dbUtil.processLabel(label);
				}
				
				for(Label label: deletedLabels) {
					dbUtil.deleteLabel(label);
				}
				
				deletedLabels.clear();
			} finally {
				dbUtil.close();
			}
			return null;
		}
	}

}
