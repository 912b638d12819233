/*
 * Shows a list of cart records in a ListView, one cart_record row per Cart_Record_Detail. getView
 * inflates a row only when no recycled view is offered, caches its nine TextViews in a ViewHolder
 * stored as the view's tag, and on every call fills them from the record at that position, so a
 * reused row always shows fresh text.
 */
package com.dorravan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CartListBaseAdapter extends BaseAdapter {
	/**
	 * Each adapter keeps the list it was constructed with.
	 */
	private ArrayList<Cart_Record_Detail> itemDetailsArrayList;
	private LayoutInflater l_Inflater;

	public CartListBaseAdapter(Context context, ArrayList<Cart_Record_Detail> results) {
		itemDetailsArrayList = results;
		l_Inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return itemDetailsArrayList.size();
	}

	public Object getItem(int position) {
		return itemDetailsArrayList.get(position);
	}

	/**
	 * The row id is just the position, so ids run from 0 to getCount()-1 and change if the list is
	 * reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// With no parent given, the layout attributes on the row's root element are not
			// applied, and the list supplies default layout parameters instead.
			convertView = l_Inflater.inflate(R.layout.cart_record, null);
			
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.User_TextView);
			holder.companyname  = (TextView) convertView.findViewById(R.id.Company_Name);
			holder.seats = (TextView) convertView.findViewById(R.id.SeatsTextView);
			holder.sourcecity = (TextView) convertView.findViewById(R.id.SourceCityTextView);
			holder.sourcetown = (TextView)  convertView.findViewById(R.id.SourceTownTextView);
			holder.journeydate = (TextView) convertView.findViewById(R.id.DateTextView);
			holder.journeytime = (TextView) convertView.findViewById(R.id.TimeTextView);
			holder.destinationcity = (TextView)  convertView.findViewById(R.id.DestinationCity_TextView);
			holder.destinationtown = (TextView)  convertView.findViewById(R.id.DestinationTown_TextView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its ViewHolder as tag, so the nine findViewById
			// lookups are skipped.
			holder = (ViewHolder) convertView.getTag();
		}

		// Each setText overwrites whatever the recycled row showed before, and the record is
		// fetched again for every field.
		holder.name.setText(itemDetailsArrayList.get(position).getName());
		holder.companyname.setText(itemDetailsArrayList.get(position).getCompanyName());
		holder.seats.setText(itemDetailsArrayList.get(position).getSeats());
		holder.sourcecity.setText(itemDetailsArrayList.get(position).getSourceCity());
		holder.sourcetown.setText(itemDetailsArrayList.get(position).getSourceTown());
		holder.journeydate.setText(itemDetailsArrayList.get(position).getJourneyDate());
		holder.journeytime.setText((itemDetailsArrayList.get(position).getJourneyTime()));
		holder.destinationcity.setText(itemDetailsArrayList.get(position).getDestinationCity());
		holder.destinationtown.setText(itemDetailsArrayList.get(position).getDestinationTown());
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView companyname;
		TextView seats;
		TextView sourcecity;
		TextView sourcetown;
		TextView journeydate;
		TextView journeytime;
		TextView destinationcity;
		TextView destinationtown;
		
	}

}
