/*
 * Supplies one image cell per Program for a grid or list view, marking the cell at
 * selectedPosition as selected. For a live program each bind loads its logo, and for any other
 * program its thumbnail, through a new ImageLoadTask.
 */
package app.media;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.model.Program;

import com.calrevex.ott.R;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {

    public Context context;
    public List<Program> channels;
    public final LayoutInflater inflater;
    /**
     * A value of -1 matches no position, so no cell starts selected.
     */
    public int selectedPosition = -1;

    public ChannelAdapter(Context context, List channels, Handler messageHandler) {
        this.context = context;
        this.channels = channels;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if(channels != null)
            return channels.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        if(channels != null && position < channels.size())
            return channels.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View v = view;
        if (v == null) {
            v = inflater.inflate(R.layout.category_channel_item, null, true);

        }
        // Selection is set in both branches because recycled views keep the state from their last
        // use.
        if (position == this.selectedPosition) {
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }

        if (context != null) {
            Program program = (Program) getItem(position);
            ImageView imageView = v.findViewById(R.id.channel_img);
            String url;
            if (!program.live)
                url = program.thumbnail;
            else
                url = program.logo;
            // A new task starts on every bind, including rebinding of recycled views, with the URL
            // passed both to the constructor and to execute.
            ImageLoadTask iTask = new ImageLoadTask(context, imageView, url);
            iTask.execute(url);
        }
        return v;
    }
}
