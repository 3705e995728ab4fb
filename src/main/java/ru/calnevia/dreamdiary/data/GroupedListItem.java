/*
 * Holds one row of a date-grouped list: either a separator with a date string and a count, or a
 * single dream. The String constructor marks the item as a separator, while the Dream constructor
 * leaves the flag false. Each field has a setter, so the flag and contents can change after
 * construction.
 */
package ru.calnevia.dreamdiary.data;

import ru.calnevia.dreamdiary.data.objecs.Dream;

/**
 * Represents an item of a list grouped by date: either a date separator or a dream.
 *
 */
public class GroupedListItem {
	
	private boolean separator = false;
	private String date;
	/**
	 * Stays zero until setCount is called.
	 */
	private int count = 0;
	private Dream item;
	
	public GroupedListItem(String date) {
		
		this.date = date;
		separator = true;
	}
	
	public GroupedListItem(Dream item) {
		this.item = item;
	}
	
	public boolean isSeparator() {
		return separator;
	}

	public void setSeparator(boolean separator) {
		this.separator = separator;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Dream getItem(){
		return item;
	}
	
	public void setItem(Dream item){
		this.item = item;
	}
	
	
}
