/*
 * Lets a spinner report taps on its drop-down rows to an AdapterView.OnItemClickListener by
 * attaching a click handler to each drop-down view it is given.
 */
package hu.zalroro.macrofarm.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

public class SpinnerClickAdapter extends BaseAdapter implements SpinnerAdapter {

    protected AdapterView.OnItemClickListener listener;
    private Context context;
    private int resource;


    public SpinnerClickAdapter(Context context, int resource, AdapterView.OnItemClickListener onItemClickListener) {
        this.resource = resource;
        this.context = context;
        this.listener = onItemClickListener;
    }


    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Only a non-null convertView gets a handler, and that view is returned unchanged. On a tap,
     * the listener is checked for null at that moment, then receives the parent cast to
     * AdapterView, the captured position and getItemId(position).
     */
    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        if (convertView != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick((AdapterView<?>) parent, v, position, getItemId(position));
                    }
                }
            });
        }
        return convertView;
    }


}
