/*
 * Supplies a list view with one row per chat message, read at every call from the caller's list
 * rather than from a copy. Each row is inflated from the received or the sent bubble layout,
 * chosen by the message type, and shows the message content.
 */
package com.selvaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvaza.activity1.R;
import com.selvaza.bean.ChatMessage;

import java.util.List;

public class ChattingAdapter extends BaseAdapter {
	private Context context;
	private List<ChatMessage> messages;

	public ChattingAdapter(Context context, List<ChatMessage> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any type other than 0 takes the sent layout, and convertView is never reused, so each
		// call inflates a new row.
		ChatMessage message = messages.get(position);
		// A received message (type 0) shows in the "from" bubble, a sent one in the "to" bubble.
		View view = LayoutInflater.from(context).inflate(
				message.getType() == 0 ? R.layout.chatting_item_from
						: R.layout.chatting_item_to, parent, false);
		((TextView) view.findViewById(R.id.chatting_content_itv))
				.setText(message.getContent());
		return view;
	}
}
