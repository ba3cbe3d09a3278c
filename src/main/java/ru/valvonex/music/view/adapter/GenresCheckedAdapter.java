/*
 * Backs a multiple-choice list of genres. setData copies the genres and the starting selection,
 * getView checks a row when its genre's id is in the selection, and onItemClick flips that state.
 * The selection is matched by id and owned by the adapter; callers read it through getSelected.
 */
package ru.valvonex.music.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.value.Genre;

/**
 * Genres with a check mark each; a tap on a row flips it. Genres are matched by id.
 */
public class GenresCheckedAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private final LayoutInflater mInflater;
    private List<Genre> mData = new ArrayList<Genre>();
    /**
     * Holds each selected id once, since a tap removes an existing match instead of adding a
     * second one.
     */
    private ArrayList<Genre> mSelected = new ArrayList<Genre>();

    public GenresCheckedAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The selection is copied, so the caller's list stays as it was until it takes getSelected.
     */
    public void setData(List<Genre> data, ArrayList<Genre> selected) {
        mData = data != null ? new ArrayList<Genre>(data) : new ArrayList<Genre>();
        // Null inputs become empty lists, so the later loops need no null checks.
        mSelected = selected != null ? new ArrayList<Genre>(selected) : new ArrayList<Genre>();
        notifyDataSetChanged();
    }

    /**
     * The selected genres.
     */
    public ArrayList<Genre> getSelected() {
        return mSelected;
    }

    /**
     * Position of the genre's id in the selection, or -1; different objects with the same id count
     * as the same genre.
     */
    private int indexOfSelected(Genre genre) {
        for (int i = 0; i < mSelected.size(); i++) {
            if (mSelected.get(i).id == genre.id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Genre getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        Genre genre = mData.get(position);
        view.setText(genre.title);
        // Set on each bind so a recycled row never carries another genre's check mark.
        view.setChecked(indexOfSelected(genre) >= 0);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Genre genre = mData.get(position);
        // The index is found once and reused: a match means uncheck by removing it, -1 means check
        // by appending the genre.
        int i = indexOfSelected(genre);
        if (i >= 0) {
            mSelected.remove(i);
        } else {
            mSelected.add(genre);
        }
        notifyDataSetChanged();
    }
}
