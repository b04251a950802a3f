/*
 * Supplies the rows of a channel list view from the list that TEChannelManager returns for one
 * profile, and styles each row by call state, current-channel status and channel type. getView
 * inflates or reuses a row, binds its widgets into a fresh XMLModel through getComponentsFromView,
 * sets the name text, then hands off to setUI for colors and indicators. The list reference
 * changes only in resetList, which fetches the profile's list again; resetList does not itself
 * call notifyDataSetChanged. Scan and disabled channels are drawn grey and reported as not
 * enabled.
 */
package com.symbol.pttexpress.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symbol.channels.Channel;
import com.symbol.channels.TEChannel;
import com.symbol.channels.TEChannelManager;
import com.symbol.pttexpress.R;
import com.symbol.wsm.android.te.ua.TEStateMachine;

import java.util.ArrayList;

public class TEChannelListAdapter extends BaseAdapter {
	Context context;
	/**
	 * Held exactly as getChannelList returned it; getChannels hands out this same reference.
	 */
	ArrayList<TEChannel> channels;
	public TEChannelListAdapter(Context context, int profileID)
	{
		this.context = context;
		this.channels = TEChannelManager.getInstance().getChannelList(profileID);
	}
	public int getCount() {
		return channels.size();
	}
	 /**
	  * Uses TEChannel.equals through indexOf and returns -1 when the channel is not in the list.
	  */
	 public int getItemIndex(TEChannel channel){
		 return channels.indexOf(channel);
	 }
	 public ArrayList<TEChannel> getChannels(){
		 return channels;
	 }
	 @Override
	 public boolean isEnabled(int itemIndex) {
	     TEChannel channel = channels.get(itemIndex);
	     // Only non-null channels that are neither scan nor disabled can be clicked, matching the
	     // grey styling setUI gives those two types.
	     if( channel!= null && channel.getChannelType()!= Channel.ChannelType.scan && channel.getChannelType()!= Channel.ChannelType.disabled)
	        return true;
	     else
	    	 return false;
	 }
	public TEChannel getItem(int index) {
		return channels.get(index);
	}

	/**
	 * The id comes from the channel itself, so it stays with the channel even if its position in
	 * the list changes.
	 */
	public long getItemId(int id) {
		return channels.get(id).getId();
	}
    public void resetList(int profileID)
    {
    	this.channels = TEChannelManager.getInstance().getChannelList(profileID);
    }
	public View getView(int position, View channelView, ViewGroup parent) {
		View viewRow=channelView;
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused as is, so every attribute set below must be set on both
		// branches to clear what the previous channel left.
		if(channelView==null){
			 viewRow=inflater.inflate(R.layout.bucket_element, parent,false);
		}
		TEChannel ch=channels.get(position);
		// Widgets are looked up again on every call instead of being cached on the row.
		XMLModel xmlModel = new XMLModel();
		getComponentsFromView(viewRow, xmlModel);
		if (ch.getName() != null && ch.getName().length() != 0) {
			xmlModel.channelName.setText(ch.getName());
			// A recycled row may have been centered for an unnamed channel.
			xmlModel.channelName.setGravity(Gravity.TOP | Gravity.START);
		}
		else {
			// Unnamed channels show their id, centered
			xmlModel.channelName.setText(""+ch.getId());
			xmlModel.channelName.setGravity(Gravity.CENTER);
		}
		setUI(ch, xmlModel);
		return viewRow;
	}
	/**
	 * Holds the widget references of one row for the duration of a single getView call.
	 */
	class XMLModel {
		TextView channelName;
		ImageView indicatorImage,indicatorImageRight;
		LinearLayout channelBackground;
	}
	private void  getComponentsFromView(View view,XMLModel xmlModel){
		xmlModel.channelName =  (TextView)view
				.findViewById(R.id.txtChannelName);
		xmlModel.indicatorImage=(ImageView) view
				.findViewById(R.id.indicatorLeft);
		xmlModel.indicatorImageRight=(ImageView) view
				.findViewById(R.id.indicatorRight);
		xmlModel.channelBackground=(LinearLayout)view.findViewById(R.id.bucketElement);
	}
	/**
	 * Order matters: call state sets the indicators and a first text color, the current-channel
	 * check may override that color, and the row background is reset before scan and disabled rows
	 * are greyed. For example, a current channel with an initiated call shows both indicators but
	 * ends with the normal text color, because the current-channel branch runs last.
	 */
	public void setUI(Channel channel, XMLModel xmlModel) {
		// An incoming call lights a row only when that channel equals the state machine's last
		// received channel.
		TEChannel channelOnCall=TEStateMachine.getInstance().prevReceivedChannel ;
		if (channel.isOnCallInitiated()
				|| (channel.isOnCallReceived()&& channelOnCall !=null && channel.equals(channelOnCall) ))
		{
			xmlModel.indicatorImage.setVisibility(View.VISIBLE);
			xmlModel.indicatorImageRight.setVisibility(View.VISIBLE);
			xmlModel.channelName.setTextColor(context.getResources().getColor(R.color.text_green)) ;
		}
		else
		{
			xmlModel.indicatorImage.setVisibility(View.INVISIBLE);
			xmlModel.indicatorImageRight.setVisibility(View.INVISIBLE);
			xmlModel.channelName.setTextColor(context.getResources().getColor(R.color.app_text_blue_dark)) ;
		}
		// Resetting to transparent clears a grey background left by a disabled or scan channel
		// that used this row before.
		xmlModel.channelBackground.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		if (channel.isCurrentChannel()) {
			xmlModel.channelName.setTextColor(context.getResources().getColor(R.color.text_normal)) ;
			xmlModel.channelName.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selected_selector)) ;
			
		} else{
			if(channel.getChannelType() == Channel.ChannelType.scan
					|| channel.getChannelType() == Channel.ChannelType.disabled){
				xmlModel.channelName.setBackgroundColor(context.getResources().getColor(R.color.app_background_disabled));	
			}
			else{
				xmlModel.channelName.setBackgroundColor(context.getResources().getColor(R.color.app_background));
			}
		}
		if (channel.getChannelType() == Channel.ChannelType.scan
				|| channel.getChannelType() == Channel.ChannelType.disabled)
		{
			xmlModel.channelBackground.setBackgroundColor(context.getResources().getColor(R.color.app_background_disabled));
		}

	}

}
