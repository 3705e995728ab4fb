/*
 * Supplies a fixed list of prebuilt views to a list widget, with a row enabled only when its
 * view's tag equals the string "tag".
 */
package ru.calnevia.dreamdiary.activities.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class DreamEditorAdapter extends BaseAdapter{

	/**
	 * The constructor replaces this empty list with the caller's list itself, not a copy.
	 */
	private List<View>views = new ArrayList<View>();
	
	/**
	 * Package-visible and not assigned in this class; `getMediator` returns whatever another class
	 * in the package stores here.
	 */
	KeywordsViewMediator mMediator;
	
	public DreamEditorAdapter(Context context, List<View> views) {
		super();
		this.views = views;
	}
	
	public KeywordsViewMediator getMediator(){
		return mMediator;
	}

	public int getCount() {
		return views.size();
	}

	public boolean isEnabled(int position) {
		// `getView` ignores both arguments, so passing nulls simply fetches the stored view.
		return "tag".equals(getView(position, null, null).getTag());
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The same instance is returned on every call; `convertView` is never reused.
		return views.get(position);
	}

}
