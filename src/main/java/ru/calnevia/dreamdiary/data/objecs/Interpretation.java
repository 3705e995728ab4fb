/*
 * Holds a keyword and its meaning. Both are fixed by the constructor and have no setters.
 */
package ru.calnevia.dreamdiary.data.objecs;

/**
 * The meaning of one dream keyword.
 */
public class Interpretation {

	private String key;
	private String meaning;

	public Interpretation(String key, String meaning) {
		this.key = key;
		this.meaning = meaning;
	}

	public String getKey() {
		return key;
	}

	public String getMeaning() {
		return meaning;
	}
}
