package hu.zalroro.corelibrary.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over items of one type. Each row is inflated from layoutResId and filled by the
 * subclass in getItemDisplayed. parent may be null when rows are added to a layout by hand.
 */
public abstract class BOAdapter<T> extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<T> mItems;
    private int mLayoutResId;

    public BOAdapter(Context context, Fragment fragment, List<T> items, int layoutResId) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mLayoutResId = layoutResId;
    }

    protected abstract void getItemDisplayed(View itemView, T item, int position);

    /**
     * Shows the given list instead of the current one, for example a filter's result.
     */
    public void notifyItemsListChange(List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView != null ? convertView : mInflater.inflate(mLayoutResId, parent, false);
        getItemDisplayed(itemView, getItem(position), position);
        return itemView;
    }
}
