/*
 * Shows chat messages as bubbles, one BaseRecord per row, and uses the list passed in as its live
 * data. getView reuses rows through a ViewHolder kept in the row's tag. It re-applies text,
 * background and alignment on every bind, with setBubbleAlignment placing the current user's
 * messages on the right and all others on the left.
 */
package com.calremex.zm.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calremex.zm.R;
import com.calremex.zm.cache.BaseRecord;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list is kept by reference, so changes made through either side appear in the
     * adapter.
     */
    private final List<BaseRecord> messages;

    public MessageAdapter(Context context, List<BaseRecord> messages) {
        this.context = context;
        this.messages = messages;
    }

    /**
     * Adds without notifying; the caller must call notifyDataSetChanged for the new message to
     * show.
     */
    public void addMessage(BaseRecord item){
        messages.add(item);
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        BaseRecord message = (BaseRecord) this.getItem(i);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        // Only a fresh row is inflated and searched for its children; a recycled row brings its
        // holder in its tag.
        if (view == null) {

            view = inflater.inflate(R.layout.list_item_chat_message, null);
            holder = buildViewHolder(view);
            view.setTag(holder);

        } else {

            holder = (ViewHolder) view.getTag();
        }

        setBubbleAlignment(holder, message.isMine());
        holder.messageText.setText(message.getText());

        return view;
    }

    /**
     * Caches the three child views so that findViewById runs once per inflated row.
     */
    private static class ViewHolder {

        public LinearLayout content;
        public LinearLayout contentWithBackground;
        public TextView messageText;
    }

    private ViewHolder buildViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.messageText = (TextView) v.findViewById(R.id.txtMessage);
        holder.content = (LinearLayout) v.findViewById(R.id.content);
        holder.contentWithBackground = (LinearLayout) v.findViewById(R.id.contentWithBackground);
        return holder;
    }

    private void setBubbleAlignment(ViewHolder holder, boolean isMyMessage) {

        // Each branch sets every property the other branch changes, because a recycled row keeps
        // whatever the previous message left.
        if (isMyMessage) {
            holder.contentWithBackground.setBackgroundResource(R.drawable.in_message_bg);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBackground.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.contentWithBackground.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            // addRule with 0 removes the opposite rule. Without it, a row first used for an
            // incoming message and then reused for one of the user's would have both parent-edge
            // rules set and be pinned to both sides.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);
            layoutParams = (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.messageText.setLayoutParams(layoutParams);

        } else {
            holder.contentWithBackground.setBackgroundResource(R.drawable.out_message_bg);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBackground.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.contentWithBackground.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            // Mirrors the other branch: right alignment is cleared before left alignment is set.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);
            layoutParams = (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.messageText.setLayoutParams(layoutParams);
        }
    }

}
