/*
 * Groups the given dreams once in the constructor, either by calendar day or by label text, and
 * the ExpandableListView callbacks then read those groups by index. A group position indexes
 * groupKeys, that key looks up a dream list in dreamsMap, and a child position indexes that list.
 * Group order follows the order of the input list, so dreams sorted newest first, as
 * DBUtil.getDreams returns them, give the newest groups first. In TYPE mode the constructor also
 * opens the database through DBUtil to load custom labels before grouping. Icons are loaded once,
 * and only when showIcons is true.
 */
package ru.calnevia.dreamdiary.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.calnevia.dreamdiary.activities.R;
import ru.calnevia.dreamdiary.data.objecs.Dream;
import ru.calnevia.dreamdiary.data.objecs.Label;

/**
 * Expandable list whose groups are either dates or label names, chosen by AdapterMode. groupKeys
 * keeps group keys in first-seen order; dreamsMap maps each key to its dreams.
 */
public class DreamAdapter extends BaseExpandableListAdapter {
	
	private Context mContext;
	/**
	 * Short date style of the default locale, used for group titles in DATE mode.
	 */
	private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * These stay null unless showIcons is true; getChildView inflates the icon layout only in that
	 * case.
	 */
	private Drawable funnyResource = null;
	private Drawable sadResource = null;
	private Drawable nightmareResource = null;
	private Drawable crazyResource = null;
	private Drawable romanticResource = null;
	private Drawable unknownResource = null;
	private boolean showIcons = true;
	/**
	 * Holds Date keys in DATE mode and String keys in TYPE mode; the index of a key is its group
	 * position.
	 */
	private ArrayList<Object> groupKeys;
	private HashMap<Object, List<Dream>> dreamsMap;
	/**
	 * Filled only in TYPE mode, from the labels table.
	 */
	private List<Label> mCustomLabels;
	private AdapterMode mode = AdapterMode.DATE;
	
	public static enum AdapterMode{
		DATE, TYPE
	}
	
	/**
	 * Constructor
	 * 
	 * @param context application context
	 * @param textViewResourceId can be ignored at this time
	 * @param items list of dreams
	 * @param showIcons pass true here if you wish show icons
	 * @param mode group dreams by date or by type
	 */
	public DreamAdapter(Context context, int textViewResourceId, List<Dream> items, boolean showIcons, AdapterMode mode) {
		
		super();
		
		dreamsMap = new HashMap<Object, List<Dream>>();
		groupKeys = new ArrayList<Object>();
		
		this.showIcons = showIcons;
		this.mContext = context;
		this.mode = mode;
		
		// Grouping must run here, before any callback reads groupKeys; both builders append to the
		// collections created just above.
		if(mode == AdapterMode.DATE)
			buildGroupedListDate(items);
		else
			buildGroupedListType(items);

		if (showIcons) {
			funnyResource = getContext().getResources().getDrawable(
					R.drawable.funny);
			sadResource = getContext().getResources().getDrawable(
					R.drawable.sad);
			nightmareResource = getContext().getResources().getDrawable(
					R.drawable.nightmare);
			crazyResource = getContext().getResources().getDrawable(
					R.drawable.crazy);
			romanticResource = getContext().getResources().getDrawable(
					R.drawable.romantic);
			unknownResource = getContext().getResources().getDrawable(
					R.drawable.unknown);
		}
	}
	
	private void buildGroupedListDate(List<Dream> items){
		
		for(Dream item: items) {
			
			// Keyed by the calendar day (default time zone), so dreams of one day share a group.
			Calendar day = Calendar.getInstance();
			day.setTime(item.getDateRecorded());
			// Clearing the time fields makes, for example, 23:10 and 07:45 on one day give equal
			// Date keys, which contains and the HashMap match by equals.
			day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			day.set(Calendar.MILLISECOND, 0);
			Date token = day.getTime();
			
			// The list is scanned linearly, so a key is added only on its first occurrence and
			// keeps that position.
			if(!groupKeys.contains(token))
				groupKeys.add(token);
			
			List<Dream> list = dreamsMap.get(token);
			
			if(list == null){
				list = new ArrayList<Dream>();
				dreamsMap.put(token, list);
			}
			
			list.add(item);
		}
	}
	
	/**
	 * Group by label rather than by date.
	 * 
	 * @param items list of dreams
	 */
	private void buildGroupedListType(List<Dream> items){
		// Built-in names are indexed by type value; values from the array length upward are
		// treated as custom label ids.
		String[] types = mContext.getResources().getStringArray(R.array.dream_type_list);
		DBUtil dbUtil = new DBUtil(mContext);
		dbUtil.open();
		
		try {
			mCustomLabels = dbUtil.getLabels();
		} finally{
			dbUtil.close();
		}
		
		for (Dream item : items) {

			int dreamType = item.getDreamType();
			// The default group covers type -1 and any custom id with no matching label.
			String token = mContext.getString(R.string.unspecified);

			if (dreamType != -1) {

				// types beyond the built-in list are custom labels
				if (dreamType >= types.length) {

					for (Label label : mCustomLabels) {

						if (label.getId() == item.getDreamType()) {

							token = label.getLabel();
							break;
						}
					}
				} else {

					token = types[item.getDreamType()];
				}
			}

			if (!groupKeys.contains(token))
				groupKeys.add(token);

			List<Dream> list = dreamsMap.get(token);

			if (list == null) {
				list = new ArrayList<Dream>();
				dreamsMap.put(token, list);
			}

			list.add(item);
		}
	}
	
	public Context getContext() {
    	return mContext;
    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		
		// The group position maps to a key, the key to its list, and the child position into that
		// list.
		return dreamsMap.get(groupKeys.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		
		return dreamsMap.get(groupKeys.get(groupPosition)).get(childPosition).getId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View v = convertView;
		
		// A recycled view whose id is separator_item_id is not used as a row; a fresh row layout
		// is inflated instead.
		if(null == v || v.getId() == R.id.separator_item_id) {
			
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
			v = vi.inflate(showIcons ? R.layout.dream_list_item_icon : R.layout.dream_list_item, null);
		}

		Dream o = (Dream) getChild(groupPosition, childPosition);
		// The dream is stored as the tag so that code holding the row view can read it back.
		v.setTag(o);
		
		if(o != null) {
			TextView tt = (TextView) v.findViewById(R.id.text1);
			TextView bt = (TextView) v.findViewById(R.id.text2);
			ImageView dreamTypeIcon = (ImageView)v.findViewById(R.id.dream_type_icon);
			
			if(dreamTypeIcon != null) {
			
				// Types 0 to 4 have fixed icons; -1 and custom label ids fall to the unknown icon.
				switch(o.getDreamType()){
					case 0:
						dreamTypeIcon.setImageDrawable(funnyResource);
						break;
					case 1:
						dreamTypeIcon.setImageDrawable(sadResource);
						break;
					case 2:
						dreamTypeIcon.setImageDrawable(crazyResource);
						break;
					case 3:
						dreamTypeIcon.setImageDrawable(nightmareResource);
						break;
					case 4:
						dreamTypeIcon.setImageDrawable(romanticResource);
						break;
					default:
						dreamTypeIcon.setImageDrawable(unknownResource);
						break;
				}
			}
			
			if(tt != null) {
				tt.setText(o.getName());
			}
			
			if(bt != null && o.getContent() != null) {
				// Text longer than 36 characters is cut to its first 36 plus "...", so a
				// 50-character dream shows 36 characters and the ellipsis.
				if(o.getContent().length() > 36)
					bt.setText(o.getContent().substring(0, 36) + "...");
				else
					bt.setText(o.getContent());
			}
		}

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		return dreamsMap.get(groupKeys.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		
		return dreamsMap.get(groupKeys.get(groupPosition));
	}

	@Override
	public int getGroupCount() {
		
		return groupKeys.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		Object object = groupKeys.get(groupPosition);
		// Date keys use their millisecond time as id; String keys use their hash code.
		return object instanceof Date ? ((Date) object).getTime() : object.hashCode();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// A new separator view is inflated on every call; convertView is not reused here.
		View v;  
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
        v = vi.inflate(R.layout.list_separator, null);
		TextView tv = (TextView)v.findViewById(R.id.separator_text);
		
		String title;
		
		if(mode == AdapterMode.DATE)
			title = df.format(groupKeys.get(groupPosition));
		else
			title = groupKeys.get(groupPosition).toString();
		
		// The title has the form "<date or label>; <count text>: 3", the count being the size of
		// that group's dream list.
		tv.setText(title + "; " + mContext.getString(R.string.count) + ": " + ((ArrayList<?>)getGroup(groupPosition)).size());

		return v;
	}

	@Override
	public boolean hasStableIds() {
		
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
	
		return true;
	}
	
}
