/*
 * Adapts a list of SettingItem rows for a ListView. It inflates either a checkbox row or a plain
 * text row by each item's type, then fills the info and details texts. A fresh row view is
 * inflated on every call.
 */
package com.galmetor.sds.dialogs.settings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galmetor.docufy.lite.R;

import java.util.ArrayList;

public class SettingListAdapter extends ArrayAdapter<SettingItem> {
	LayoutInflater inflater;
	private ArrayList<SettingItem> items;
	/**
	 * Type codes compared against SettingItem.getType: 1 selects the checkbox layout, and 0 or any
	 * other value selects the plain row.
	 */
	public static Integer TYPE_CHECKBOX = 1 , TYPE_TEXT = 0;

	/**
	 * Keeps the same list passed to ArrayAdapter, so getView reads the items the adapter holds.
	 */
	public SettingListAdapter(Context context, int textViewResourceId,ArrayList<SettingItem> objects) {
		super(context, textViewResourceId, objects);
		this.items =objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		// convertView is never reused, so every row is inflated anew.
		if (view == null) {
			final SettingItem item = items.get(position);

			// A null item yields a null view.
			if (item != null) {
				if (inflater == null) {
					inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				//row custom layout
				if (item.getType() == TYPE_CHECKBOX) {
					view = inflater.inflate(R.layout.pdf_setting_list_row_checkbox,null);
					CheckBox checkBox =((CheckBox)view.findViewById(R.id.chkValue));
					// A null flag is shown as unchecked.
					if (item.getIsCheck() == null)
					{
						checkBox.setChecked(false);
						Log.d("test", "getIsCheck is null");
					}
					else checkBox.setChecked(item.getIsCheck());
				} else {
					view = inflater.inflate(R.layout.pdf_setting_list_row,null);
				}

				((TextView) view.findViewById(R.id.txtInfo)).setText(item.getInfo());
				((TextView) view.findViewById(R.id.txtDetails)).setText(item.getDetails());
			}
		}
		return view;
	}


}
