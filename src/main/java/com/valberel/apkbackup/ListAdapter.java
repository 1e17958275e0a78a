/*
 * Binds app list items to rows with a name, secondary text, icon and checkbox, and writes checkbox
 * changes back into the items. Row views are recycled through a ViewHolder stored in the view's
 * tag, and the checkbox's own tag is set to the item the row currently shows, so the one listener
 * created per row updates the right item.
 */
package com.valberel.apkbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ListAdapter extends ArrayAdapter<ApkItem> {

	/**
	 * The same list passed to the superclass; getView reads items by position from it.
	 */
	private List<ApkItem> items;

	public ListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	static class ViewHolder {
		TextView list_TaskName;
		TextView list_task_memory;
		ImageView list_image;
		CheckBox list_cb;
	}

	public ListAdapter(Context context, int textViewResourceId,
			List<ApkItem> items) {

		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		View v;

		if (convertView == null) {

			viewHolder = new ViewHolder();
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.listview_elements, null);

			viewHolder.list_TaskName = v.findViewById(R.id.txt_task);
			viewHolder.list_task_memory = v
					.findViewById(R.id.txt_memory);
			viewHolder.list_image = v.findViewById(R.id.icon);
			viewHolder.list_cb = v.findViewById(R.id.cb);

			// Created once per inflated row and kept after recycling; it looks up the item through
			// the checkbox tag when the event fires instead of capturing a position.
			viewHolder.list_cb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							ApkItem element = (ApkItem) viewHolder.list_cb
									.getTag();
							element.setSelected(buttonView.isChecked());
						}
					});
			v.setTag(viewHolder);
			viewHolder.list_cb.setTag(items.get(position));

			if (items.get(position).isSelected()) {
				viewHolder.list_cb.setChecked(true);

			} else {
				viewHolder.list_cb.setChecked(false);
			}
			if (viewHolder.list_TaskName != null) {
				viewHolder.list_TaskName.setText(items.get(position)
						.getTaskName());
			}
			if (viewHolder.list_task_memory != null) {
				viewHolder.list_task_memory.setText(items.get(position)
						.getMemory());
			}

			if (viewHolder.list_image != null) {
				viewHolder.list_image.setBackgroundDrawable(items.get(position)
						.getImage());
			}
		} else {
			// A recycled row still carries the previous item in its checkbox tag; retagging before
			// setChecked below matters because setChecked fires the listener, which would
			// otherwise write this row's state into the old item.
			v = convertView;
			((ViewHolder) v.getTag()).list_cb.setTag(items.get(position));

		}

		final ViewHolder holder = (ViewHolder) v.getTag();

		if (items.get(position).isSelected()) {
			holder.list_cb.setChecked(true);

		} else {
			holder.list_cb.setChecked(false);
		}
		if (holder.list_TaskName != null) {
			holder.list_TaskName.setText(items.get(position).getTaskName());
		}
		if (holder.list_task_memory != null) {
			holder.list_task_memory.setText(items.get(position).getMemory());
		}

		if (holder.list_image != null) {
			holder.list_image.setBackgroundDrawable(items.get(position)
					.getImage());
		}
		holder.list_cb.setChecked(items.get(position).isSelected());
		return v;

	}

}
