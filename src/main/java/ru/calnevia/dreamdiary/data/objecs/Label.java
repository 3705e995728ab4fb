package ru.calnevia.dreamdiary.data.objecs;

/**
 * A custom dream label. Id -1 marks a label that is not stored yet.
 */
public class Label {

	private int id = -1;
	private String label;

	public Label() {
	}

	public Label(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
