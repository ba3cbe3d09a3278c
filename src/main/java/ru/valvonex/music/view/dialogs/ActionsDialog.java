/*
 * Shows a list of icon-and-label items in a dialog titled with the share_title string, and reports
 * the choice through one DialogInterface.OnClickListener. A tap on a row passes the row position
 * as the which value, and Cancel passes BUTTON_NEGATIVE. Each of these reaches the listener only
 * if one has been set. The inner adapter reads the dialog's item list directly, so the dialog and
 * its list share one source.
 */
package ru.valvonex.music.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.valvonex.music.R;
import ru.valvonex.music.model.value.IconItem;

public class ActionsDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = ActionsDialog.class.getSimpleName();
    private ListView mList;
    /**
     * Can be set directly or through setOnClickListener, and may stay null, in which case taps do
     * nothing.
     */
    public DialogInterface.OnClickListener mListener;
    private ArrayList<IconItem> mItems;

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * A null list is replaced by an empty one; otherwise the given list itself is kept, so later
     * changes to it show in the adapter.
     */
    public ActionsDialog(Context context, ArrayList<IconItem> iconItems) {
        super(context, R.style.IviDarkDialogTheme);
        if (iconItems == null) {
            mItems = new ArrayList<IconItem>();
        } else {
            mItems = iconItems;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_items);
        ((TextView) findViewById(R.id.title)).setText(getContext().getString(R.string.share_title));
        // OK is hidden, so in practice a choice comes from a row tap or from Cancel.
        findViewById(R.id.button_ok).setVisibility(View.GONE);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        mList = (ListView) findViewById(R.id.list);
        mList.setAdapter(new DialogItemsAdapter(getContext()));
        mList.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                if (mListener != null) {
                    mListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                }
                break;
            case R.id.button_ok:
                if (mListener != null) {
                    mListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (mListener != null) {
            // Row positions start at 0 while BUTTON_NEGATIVE and BUTTON_POSITIVE are negative
            // constants, so the listener can tell a row from a button.
            mListener.onClick(this, i);
        }
    }

    /**
     * An inner, non-static class so that it can read the dialog's mItems.
     */
    public class DialogItemsAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        public DialogItemsAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Tag tag;
            View result = view;
            // Rows are inflated only when there is no view to recycle; otherwise the cached Tag is
            // reused.
            if (result == null) {
                result = mLayoutInflater.inflate(R.layout.dialog_item, null);
                tag = new Tag();
                tag.icon = (ImageView) result.findViewById(R.id.icon);
                tag.text = (TextView) result.findViewById(R.id.text);
                result.setTag(tag);
            } else {
                tag = (Tag) result.getTag();
            }
            IconItem item = mItems.get(i);
            // item.icon is used as a drawable resource id.
            tag.icon.setImageResource(item.icon);
            tag.text.setText(item.name);
            return result;
        }

        class Tag {
            ImageView icon;
            TextView text;
        }
    }
}
