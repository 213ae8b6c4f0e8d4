/*
 * Builds one list row per ActionItem. Each call inflates a fresh mainlistview_item row and fills
 * it from the item at that position. The title and description fonts come from font_type, and the
 * text sizes step down from fontsize. The "*disabled*" marker is shown as red "Disabled". The
 * image is a circle-clipped bitmap from s_photo, falling back to the i_icon drawable.
 */
package com.renrero.BuzzOff;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class MainAdapter extends ArrayAdapter<ActionItem> {
	/**
	 * Replaced by the constructor with the same list handed to super, so changes the owner makes
	 * to that list show on the next redraw.
	 */
	ArrayList<ActionItem> m_actions = new ArrayList<ActionItem>();
	private final Context context;

	public MainAdapter(Context context, ArrayList<ActionItem> actions) {
		super(context, R.layout.layout_action_item, actions);
		this.context = context;
		m_actions = actions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is never reused.
		View rowView = inflater.inflate(R.layout.mainlistview_item, parent, false);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
		TextView title = (TextView) rowView.findViewById(R.id.title);
		TextView descr = (TextView) rowView.findViewById(R.id.description);
		TextView descr2 = (TextView) rowView.findViewById(R.id.description2);

		// font_type 0 keeps the system typefaces; any other value indexes utils.s_font_type and
		// utils.s_font_type_bold, so it must be within both arrays.
		if (m_actions.get(position).font_type == 0) {
			title.setTypeface(Typeface.DEFAULT_BOLD);
			descr.setTypeface(Typeface.DEFAULT);
		} else {
			Typeface TypeFace = Typeface.createFromAsset(context.getAssets(), utils.s_font_type[m_actions.get(position).font_type]);
			Typeface TypeFaceBold = Typeface.createFromAsset(context.getAssets(), utils.s_font_type_bold[m_actions.get(position).font_type]);
			if (TypeFaceBold != null)
				title.setTypeface(TypeFaceBold);
			if (TypeFace != null)
				descr.setTypeface(TypeFace);
		}
		
		title.setTextSize(m_actions.get(position).fontsize);
		descr.setTextSize(m_actions.get(position).fontsize - 3);
		// s_data1 must not be null; when empty, the third line is removed from the layout.
		if (m_actions.get(position).s_data1.isEmpty()) {
			descr2.setVisibility(View.GONE);
		} else {
			descr2.setTextSize(m_actions.get(position).fontsize - 5);
			descr2.setText(m_actions.get(position).s_data1);
		}
		if (m_actions.get(position).s_description.equals("*disabled*")) {
			descr.setTextColor(Color.RED);
			descr.setText("Disabled");
		} else
			descr.setText(m_actions.get(position).s_description);

		if (!m_actions.get(position).s_display_name.isEmpty())
			title.setText(m_actions.get(position).s_display_name);
		else
			title.setText(m_actions.get(position).s_name);

		// When no image can be read from s_photo, the row shows i_icon.
		File imgFile = new File(m_actions.get(position).s_photo);
		// decodeFile is only tried for an existing path; a null result (missing or unreadable
		// file) selects i_icon below.
		Bitmap myBitmap = imgFile.exists() ? BitmapFactory.decodeFile(imgFile.getAbsolutePath()) : null;
		if (myBitmap != null) {
			imageView.setImageBitmap(utils.GetBitmapClippedCircle(myBitmap));
			// The source bitmap is released right after the clipped result is set on the view.
			myBitmap.recycle();
		} else
			imageView.setImageResource(m_actions.get(position).i_icon);
		
		return rowView;
	}
}
