/*
 * Shows disease suggestion strings in the platform's single-line list item, using ArrayAdapter's
 * default of one TextView per string.
 */
package com.evrovan.zhongyibang.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * 疾病搜索建议
 */
public class DiseaseSuggAdapter extends ArrayAdapter<String> {

	public DiseaseSuggAdapter(Context context, ArrayList<String> suggs) {
		super(context, android.R.layout.simple_list_item_1, suggs);
	}
}
