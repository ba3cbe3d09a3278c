/*
 * Backs a filterable list of suggestions. The Filter sends the typed text to Requester on its
 * worker thread, and publishResults then swaps the adapter's whole list on the UI thread. getView
 * draws each suggestion's title into the given row layout, and convertResultToString turns a
 * chosen row back into text. The list is replaced as a whole on each result and never edited in
 * place.
 */
package ru.valvonex.music.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.AutoCompleteItem;

/**
 * Search suggestions for the typed text, from the server (Requester.autocompleteInfos). Each row
 * is the given layout, whose root is a TextView showing the title.
 */
public class AutocompleteItemAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater mInflater;
    private final int mLayoutRes;
    /**
     * Replaced, not changed, by publishResults; it starts empty so getCount is 0 before the first
     * result arrives.
     */
    private List<AutoCompleteItem> mData = new ArrayList<AutoCompleteItem>();

    public AutocompleteItemAdapter(Context context, int layoutRes) {
        mInflater = LayoutInflater.from(context);
        mLayoutRes = layoutRes;
    }

    public AutoCompleteItem getAutoCompleteItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public AutoCompleteItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView avoids inflating a new row for each item while scrolling.
        TextView view = (TextView) (convertView != null ? convertView : mInflater.inflate(mLayoutRes, parent, false));
        view.setText(mData.get(position).title);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            /**
             * Runs on the filter's worker thread. A failed request gives no suggestions.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Null or empty text skips the request and returns count 0 with null values, which
                // publishResults turns into an empty list.
                if (constraint != null && constraint.length() > 0) {
                    try {
                        List<AutoCompleteItem> items = Requester.autocompleteInfos(constraint.toString());
                        results.values = items;
                        // count is set together with values because publishResults chooses between
                        // changed and invalidated from count alone.
                        results.count = items.size();
                    } catch (Exception e) {
                        // The error is logged and the results stay empty, so the old suggestions
                        // are replaced by none rather than kept.
                        L.e(e);
                    }
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null values, from empty text or a failed request, become a fresh empty list so
                // getCount and getView never meet null.
                mData = results.values != null ? (List<AutoCompleteItem>) results.values : new ArrayList<AutoCompleteItem>();
                // With rows, observers redraw; with none, notifyDataSetInvalidated tells them the
                // data is no longer valid.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text placed in the field when a suggestion is picked is the item's title,
                // not its toString.
                return ((AutoCompleteItem) resultValue).title;
            }
        };
    }
}
