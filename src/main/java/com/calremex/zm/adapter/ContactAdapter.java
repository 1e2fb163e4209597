/*
 * Backs a filterable list of contacts, each a TimedEntry whose key is shown as the name and whose
 * value is the number. The adapter keeps the full list and the currently shown list, which start
 * as the same object. The filter replaces only the shown list, and getCount, getItem, markUnread
 * and every row read from that shown list. Each row's chat button broadcasts an "NSIPIM" intent
 * with the contact's name and number and clears its unread flag, and its call button passes the
 * number to MainActivity.dial.
 */
package com.calremex.zm.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calremex.demo.MainService;
import com.calremex.zm.R;
import com.calremex.zm.activity.MainActivity;
import com.calremex.zm.cache.TimedEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactAdapter extends BaseAdapter implements Filterable {

    private List<TimedEntry> contacts;
    // TODO Create a copy of the lists to filter
    private List<TimedEntry> filteredContacts;

    private MainActivity activity;
    private LayoutInflater inflater;

    /**
     * Android's Filter runs performFiltering off the main thread and publishResults on it, so the
     * scan reads contacts while the UI may still be using filteredContacts.
     */
    Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence searchString ) {
            FilterResults results = new FilterResults();
            List<TimedEntry> tempList = new ArrayList<TimedEntry>();

            Log.d("ITEM", "searching for " + searchString.toString() );

            // An empty query restores the full list object itself, not a copy.
            if ( searchString.length() == 0) {
                Log.d("ITEM", "NOTHING");
                results.values = contacts;
                results.count = contacts.size();
            } else if ((searchString != null) && ((filteredContacts != null))) {

                int size = contacts.size();

                for (int i = 0; i < size; i++) {

                    TimedEntry item = contacts.get(i);
                    // Key and query are both lowercased, so for key "Annie" the queries "ann",
                    // "Ann" and "NIE" all match through contains.
                    if (item.getKey().toLowerCase().contains(searchString.toString().toLowerCase())||
                            (item.getKey().startsWith( searchString.toString()))) {
                        Log.d( "ITEM", "Added " + item.getKey() );
                        tempList.add(item);
                    }
                }

                results.values = tempList;
                results.count = tempList.size();
            } else {
                results.values = filteredContacts;
                results.count = filteredContacts.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence contraint,
                                      FilterResults results) {
            // The cast needs an ArrayList. For an empty query the value is the list given to the
            // constructor, so that list must be an ArrayList too.
            filteredContacts = (ArrayList<TimedEntry>) results.values;
            // When nothing matches, the data set is invalidated instead of just being marked as
            // changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public ContactAdapter(MainActivity activity, List<TimedEntry> list) {
        this.activity = activity;
        // Both fields start as the same list, so until a filter runs the full list and the shown
        // list are identical.
        filteredContacts = list;
        contacts = list;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private TimedEntry getContact(int index) {
        return (TimedEntry) getItem(index);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Only entries in the shown list are marked. Because entries are shared objects, a marked
     * entry stays marked when the filter is cleared.
     */
    public void markUnread( String name ) {
        Iterator<TimedEntry> contacts = filteredContacts.iterator();
        while( contacts.hasNext())
        {
            TimedEntry item = contacts.next();
            if( item.getKey().equals( name ))
                item.unread = true;
        }
        refresh();
    }

    @Override
    public int getCount() {
        return filteredContacts.size();

    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int i) {

        return filteredContacts.get(i);

    }

    @Override
    public long getItemId(int i) {
        // The id is the position in the shown list, so the same contact gets a different id after
        // filtering.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        // Rows are recycled, so every view inside is reset below rather than only when the row is
        // inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_layout, parent, false);
        }

        TimedEntry item = getContact(i);

        TextView name = (TextView) convertView.findViewById(R.id.txtName);
        name.setText(item.getKey());

        ImageView image = (ImageView) convertView.findViewById(R.id.imageAva);
        image.setImageResource(R.drawable.avatar);

        ImageButton del = (ImageButton) convertView.findViewById(R.id.imageButton);
        // unread selects the new-message icon. The tap handler clears unread without a refresh, so
        // the icon changes on the next redraw.
        if (item.unread)
            del.setImageResource( R.drawable.chat_new );
        else
            del.setImageResource( R.drawable.chat  );

        // The entry is read back from the tag at tap time, because listeners are rebuilt each time
        // a recycled row is bound.
        del.setTag(item);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimedEntry item = (TimedEntry) v.getTag();
                Intent chat = new Intent( "NSIPIM" );
                // ID is sent empty; NAME and NUMBER carry the entry's key and value.
                chat.putExtra( "ID", "" );
                chat.putExtra( "NAME", item.getKey());
                chat.putExtra( "NUMBER", item.getValue() );
                item.unread = false;

                activity.sendBroadcast( chat );
            }
        });

        ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.callImageButton);
        imageButton.setImageResource(R.drawable.circle);
        imageButton.setTag(item);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimedEntry item = (TimedEntry) v.getTag();

                if( item != null ) {
                    Log.d("ZUI", "Call " + item.getKey());

                    String itemNumber = item.getValue();

                    Log.d("ZUI", "number to dial " + itemNumber);

                    // A null or one-character number is skipped without any message.
                    if (itemNumber != null && itemNumber.length() > 1)
                        activity.dial(itemNumber);
                    Log.d("ZUI", "Call " + itemNumber);
                }
                else
                {
                    Log.d("ZUI", "Call item is null");
                    // Only reached when the row has no tagged entry; the toast uses id 999.
                    MainService.instance.showToast(999, "Did not find phone number with international prefix");
                }
            }
        });
        return convertView;
    }
}
