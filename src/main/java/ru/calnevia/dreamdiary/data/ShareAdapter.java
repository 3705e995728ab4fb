/*
 * Binds a list of ShareOption items to rows of the share_option_list layout, showing each option's
 * label text and icon. getView reuses a recycled row when one is given and inflates the layout
 * only otherwise, then fills the row from the item at that position.
 */
package ru.calnevia.dreamdiary.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.calnevia.dreamdiary.activities.R;

public class ShareAdapter extends ArrayAdapter<ShareOption> {

	public ShareAdapter(Context context, List<ShareOption> items) {
		super(context, R.layout.share_option_list, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		if (v == null) {
			
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.share_option_list, null);
		
		} 
		
		ShareOption o = getItem(position);
		
		// For a null item the row is returned unchanged, so a recycled view keeps its previous
		// text and icon.
		if (o != null) {
			
			TextView tt = (TextView) v.findViewById(R.id.share_option_label);
			tt.setText(o.getLabel());
			
			ImageView icon = (ImageView)v.findViewById(R.id.share_option_icon);
			
			// The icon is set only when the layout contains the icon view.
			if(icon != null) {
				icon.setImageDrawable(o.getIcon());
			}
		}

		return v;
	}
}
