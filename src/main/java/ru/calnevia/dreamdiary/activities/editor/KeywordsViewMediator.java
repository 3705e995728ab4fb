/*
 * Keeps an editable list of keyword rows inside a TableLayout, where each row holds an EditText
 * and a remove button. New rows are always inserted before the table's last child, which stays
 * last and is not treated as a keyword. Both the add button and setKeywords go through
 * createNewKey. Every add or remove ends with buttonToggle, which shows or hides the empty-list
 * text and the add row.
 */
package ru.calnevia.dreamdiary.activities.editor;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import ru.calnevia.dreamdiary.activities.R;

public class KeywordsViewMediator {

	private LinearLayout mView;
	private Context mContext;
	private TableLayout mTableLayout;
	
	public KeywordsViewMediator(LinearLayout view, Context context) {
		mView = view;
		mContext = context;
		
		Button addBtn = (Button) view.findViewById(R.id.addKeywordButton);
		mTableLayout = (TableLayout) view.findViewById(R.id.tableLayout);
		addBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createNewKey(null);
			}
		});
	}
	
	/**
	 * childCount includes the trailing fixed child, so more than 1 means at least one keyword row.
	 * The add row stays visible up to 3 children: two keywords plus the trailing child gives 3, so
	 * it is shown, and a third keyword gives 4, so it is hidden.
	 */
	private void buttonToggle() {
		int childCount = mTableLayout.getChildCount();
		if (childCount > 1) {
			mView.findViewById(R.id.noKeywordsText).setVisibility(View.INVISIBLE);
		} else {
			mView.findViewById(R.id.noKeywordsText).setVisibility(View.VISIBLE);
		}
		
		mView.findViewById(R.id.addButtonRow).setVisibility(childCount <= 3? View.VISIBLE : View.GONE);
	}
	
	public List<String> getKeywords() {
		List<String> keywords = new ArrayList<String>();
		int count = mTableLayout.getChildCount();
		// Stops before the last child, the fixed trailing row. Entries that are blank or only
		// whitespace are skipped, and kept entries are returned untrimmed.
		for (int i = 0; i < count - 1; i++) {
			TableRow row = (TableRow) mTableLayout.getChildAt(i);
			EditText editText = (EditText) row.getChildAt(0);
			String keyword = editText.getText().toString();
			if (keyword != null && !"".equals(keyword.trim())) {
				keywords.add(keyword);
			}
		}
		return keywords;
	}
	
	/**
	 * Appends rows after any existing ones and does not clear the table first.
	 */
	public void setKeywords(List<String> keywords) {
		for (String keyword : keywords) {
			createNewKey(keyword);
		}		
	}
	
	private void createNewKey(String value) {
		final TableRow tableRow = new TableRow(mContext);
		
		EditText editText = new EditText(mContext);
		if (value != null) {
			editText.setText(value);
		}
		tableRow.addView(editText);

		final Button rmButton = new Button(mContext);
		rmButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.remove_button));
		rmButton.setWidth(32);
		rmButton.setHeight(32);
		rmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rmButton.setOnClickListener(null);
				mTableLayout.removeView(tableRow);
				buttonToggle();
			}
			
		});
		tableRow.addView(rmButton);
		
		// Inserting at count - 1 keeps the fixed row last, which getKeywords relies on.
		mTableLayout.addView(tableRow, mTableLayout.getChildCount() - 1);
		
		buttonToggle();
	}

}
