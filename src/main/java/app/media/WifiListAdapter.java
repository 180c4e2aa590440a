/*
 * Adapts a list of LoginInfo entries to rows of the wifi_dialog_item layout, each showing a name
 * and a value. A selected entry shows its value on a button whose click sends message 9000001 to
 * the Handler given at construction. Other entries show the value as plain text. The same list is
 * given to ArrayAdapter and kept in items, so getItem and getCount read the same entries.
 */
package app.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calrevex.ott.R;

import app.model.LoginInfo;

import java.util.List;

public class WifiListAdapter extends ArrayAdapter<LoginInfo> {
    public Handler handler;
    public LayoutInflater inflater;
    public List<LoginInfo> items;

    @Override
    public int getCount() {
        List<LoginInfo> list = this.items;
        // A null list counts as zero rows instead of throwing.
        return list != null ? list.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LoginInfo entry = getItem(position);
        View row = convertView;
        if (row == null) {
            // With a null root the attachToRoot flag has no effect, so the inflated row is
            // returned unattached, as getView requires.
            row = this.inflater.inflate(R.layout.wifi_dialog_item, null, true);
        }
        ((TextView) row.findViewById(R.id.attr_name)).setText(entry.name);
        final TextView tvVal = row.findViewById(R.id.attr_value);
        Button btnVal = row.findViewById(R.id.attr_btn);
        if (entry.selected) {
            // Recycled rows need both views set each time, since either branch may hide one.
            tvVal.setVisibility(View.GONE);
            btnVal.setText(entry.value);
            btnVal.setVisibility(View.VISIBLE);
            // A fresh listener is set on each bind, so a recycled button never keeps the action of
            // an earlier row. Every selected row sends the same message code, without its
            // position.
            btnVal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WifiListAdapter.this.handler != null) {
                        Message message = new Message();
                        message.what = 9000001;
                        WifiListAdapter.this.handler.sendMessage(message);
                    }
                }
            });
        } else {
            tvVal.setText(entry.value);
            btnVal.setVisibility(View.GONE);
            tvVal.setVisibility(View.VISIBLE);
        }
        return row;
    }

    public WifiListAdapter(Context context, List<LoginInfo> objects, Handler theHandler) {
        super(context, R.layout.wifi_dialog_item, objects);
        this.handler = theHandler;
        this.items = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
