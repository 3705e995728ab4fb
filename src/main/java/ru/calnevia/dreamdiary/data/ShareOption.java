/*
 * Holds the label and icon that an export chooser shows, together with the ResolveInfo for the
 * activity to start. All three are set only in the constructor.
 */
package ru.calnevia.dreamdiary.data;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * An application that a dream can be exported to.
 */
public class ShareOption {

	private String label;
	private Drawable icon;
	private ResolveInfo resolveInfo;

	public ShareOption(String label, Drawable icon, ResolveInfo resolveInfo) {
		this.label = label;
		this.icon = icon;
		this.resolveInfo = resolveInfo;
	}

	public String getLabel() {
		return label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public ResolveInfo getResolveInfo() {
		return resolveInfo;
	}
}
