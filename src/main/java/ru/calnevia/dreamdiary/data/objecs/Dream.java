/*
 * A mutable dream record with plain getters and setters and no checks. The id stays null until
 * setId is called. The type keeps -1 unless setDreamType changes it, and BackupTest reads -1 back
 * for dreams upgraded from a schema without a type column.
 */
package ru.calnevia.dreamdiary.data.objecs;

import java.util.Date;

/**
 * A dream entry. The id is null until the dream is stored; type -1 means no type.
 */
public class Dream {

	private Long id;
	private String name;
	private String content;
	private Date dateRecorded;
	private int dreamType = -1;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getDateRecorded() {
		return dateRecorded;
	}

	public void setDateRecorded(Date dateRecorded) {
		this.dateRecorded = dateRecorded;
	}

	public int getDreamType() {
		return dreamType;
	}

	public void setDreamType(int dreamType) {
		this.dreamType = dreamType;
	}
}
