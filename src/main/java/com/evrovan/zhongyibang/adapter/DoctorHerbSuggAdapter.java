/*
 * Lists DoctorHerb suggestions by name in the platform's single-line list item; getItem returns
 * the whole DoctorHerb so the caller can read its type.
 */
package com.evrovan.zhongyibang.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovan.zhongyibang.models.DoctorHerb;

import java.util.ArrayList;

/**
 * 医生、药材搜索建议
 */
public class DoctorHerbSuggAdapter extends BaseAdapter {
	/**
	 * Read on every call, so changes to this list show once the adapter is told its data changed.
	 */
	private ArrayList<DoctorHerb> doctorHerbs;

	public DoctorHerbSuggAdapter(ArrayList<DoctorHerb> doctorHerbs) {
		this.doctorHerbs = doctorHerbs;
	}

	@Override
	public int getCount() {
		return doctorHerbs.size();
	}

	@Override
	public Object getItem(int position) {
		return doctorHerbs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when the list has none to recycle. Casting the row to TextView
		// works because the root of simple_list_item_1 is a TextView.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(doctorHerbs.get(position).getName());
		return convertView;
	}
}
