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
	private ArrayList<Cart_Record_Detail> itemDetailsrrayList;
	private LayoutInflater l_Inflater;

	public CartListBaseAdapter(Context context, ArrayList<Cart_Record_Detail> results) {
		// No copy is made; changes to the caller's list show up here, but the adapter only redraws
		// after notifyDataSetChanged.
		itemDetailsrrayList = results;
		l_Inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return itemDetailsrrayList.size();
	}

	public Object getItem(int position) {
		return itemDetailsrrayList.get(position);
	}

	/**
	 * The id is just the row position, so it is not stable if rows are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are recycled: the holder is built once per inflated view and reused, so every field
	 * must be set on every call or stale text from another row would remain.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means layout parameters on the row's root are ignored.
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
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(itemDetailsrrayList.get(position).getName());
		holder.companyname.setText(itemDetailsrrayList.get(position).getCompanyName());
		holder.seats.setText(itemDetailsrrayList.get(position).getSeats());
		holder.sourcecity.setText(itemDetailsrrayList.get(position).getSourceCity());
		holder.sourcetown.setText(itemDetailsrrayList.get(position).getSourceTown());
		holder.journeydate.setText(itemDetailsrrayList.get(position).getJourneyDate());
		holder.journeytime.setText((itemDetailsrrayList.get(position).getJourneyTime()));
		holder.destinationcity.setText(itemDetailsrrayList.get(position).getDestinationCity());
		holder.destinationtown.setText(itemDetailsrrayList.get(position).getDestinationTown());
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
