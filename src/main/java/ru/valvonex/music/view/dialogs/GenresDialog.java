/*
 * Genre multi-select dialog that reports OK and Cancel to a listener. onCreate starts
 * GenresLoader, which runs LoaderGenres against mInfo on a background thread. Back on the UI
 * thread, it fills a GenresCheckedAdapter with mInfo.genres and the preselected genres, shows the
 * list and hides the progress bar. The caller then reads getSelectedGenres and getMainPageInfo.
 */
package ru.valvonex.music.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.music.R;
import ru.valvonex.music.model.MainPageInfo;
import ru.valvonex.music.model.loader.LoaderGenres;
import ru.valvonex.music.view.adapter.GenresCheckedAdapter;

public class GenresDialog extends Dialog implements View.OnClickListener {
    public static final String TAG = GenresDialog.class.getSimpleName();
    private ListView mList;
    public DialogInterface.OnClickListener mListener;
    private ArrayList<Genre> mSelectedGenres;
    private ProgressBar mProgress;
    private MainPageInfo mInfo;

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Null arguments are replaced by an empty selection and a new MainPageInfo, so the loader and
     * the adapter always have objects to work with.
     */
    public GenresDialog(Context context, ArrayList<Genre> selectedGenres, MainPageInfo pageInfo) {
        super(context, R.style.IviDarkDialogTheme);
        if (selectedGenres == null) {
            mSelectedGenres = new ArrayList<Genre>();
        } else {
            mSelectedGenres = selectedGenres;
        }
        if (pageInfo == null) {
            mInfo = new MainPageInfo();
        } else {
            mInfo = pageInfo;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_genres);
        ((TextView) findViewById(R.id.title)).setText(getContext().getString(R.string.title_choose_genres));
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        mList = (ListView) findViewById(R.id.list);
        mProgress = (ProgressBar) findViewById(R.id.progress_loader);
        // A new load starts each time onCreate runs.
        new GenresLoader().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                // mListener must be set before a button is tapped, because it is called without a
                // null check.
                mListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
            case R.id.button_ok:
                mListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                break;
        }
    }

    /**
     * Works only after loading has finished, because the adapter is attached in onPostExecute.
     */
    public ArrayList<Genre> getSelectedGenres() {
        return ((GenresCheckedAdapter) mList.getAdapter()).getSelected();
    }

    public MainPageInfo getMainPageInfo() {
        return mInfo;
    }

    private class GenresLoader extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... args) {
            // onPostExecute then reads mInfo.genres, so whatever run leaves there is what the list
            // shows.
            LoaderGenres loader = new LoaderGenres(mInfo);
            loader.run();
            // The result is a constant that onPostExecute ignores.
            return 0;
        }

        @Override
        public void onPostExecute(Integer args) {
            mList.setVisibility(View.VISIBLE);
            GenresCheckedAdapter adapter = new GenresCheckedAdapter(getContext());
            adapter.setData(mInfo.genres, mSelectedGenres);
            mList.setAdapter(adapter);
            // The adapter also handles row taps, so it keeps the selection that getSelectedGenres
            // returns.
            mList.setOnItemClickListener(adapter);
            mProgress.setVisibility(View.GONE);
        }
    }
}
