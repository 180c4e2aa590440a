/*
 * Binds a list of Channel objects to grid rows, each showing the channel name above a nested,
 * fully expanded grid of that channel's programs. Tapping a program puts it in a Bundle and hands
 * it to the supplied Handler as message 10000, so the owner can react to the selection.
 */
package app.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Channel;
import app.model.Program;

import com.calrevex.ott.ExpandableGridView;
import com.calrevex.ott.R;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter {

    public Context context;
    public List categories;
    public Handler messageHandler;
    public LayoutInflater inflater;


    public CategoryAdapter(Context context, List categories, final Handler messageHandler) {
        super(context, R.layout.category_item, categories);
        this.context = context;
        this.categories = categories;
        this.messageHandler = messageHandler;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null list counts as empty, so no rows are requested.
     */
    @Override
    public int getCount() {
        if(categories != null)
            return categories.size();
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {


        // Every item must be a Channel, or this cast throws.
        Channel channel = (Channel) getItem(position);
        View v = view;
        if (v == null) {
            // Recycled rows are reused, and only the name and the nested grid are rebound below.
            v = inflater.inflate(R.layout.category_item_grid, null, true);
        }
        TextView txtView = v.findViewById(R.id.category_name);
        txtView.setText(channel.name);


        final List programs = channel.programs;
        ExpandableGridView gridView1 = v.findViewById(R.id.channel_list);
        gridView1.setExpanded(true);
        // Each bind builds a fresh ChannelAdapter over this channel's programs, with no handler.
        ChannelAdapter channelAdapter = new ChannelAdapter(context, programs, null);
        gridView1.setAdapter(channelAdapter);
        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int retPos, long arg3) {
                // retPos indexes the same programs list that the nested adapter shows.
                Program p = (Program) programs.get(retPos);
                String debugMsg = p.title;

                if (messageHandler != null) {
                    Message m = new Message();
                    Bundle b = new Bundle();
                    b.putSerializable("MESSAGE_CHANNEL_SELECTED_CHANNEL", p);
                    m.setData(b);

                    // handleMessage is called directly rather than sent, so the owner's handler
                    // runs at once on the thread that received the tap.
                    m.what = 10000;
                    messageHandler.handleMessage(m);
                }
            }
        });


        return v;
    }


}
