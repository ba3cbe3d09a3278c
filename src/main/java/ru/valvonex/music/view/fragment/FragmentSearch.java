/*
 * Runs an artist and video search from the action bar input and shows the results as one scrolling
 * list. Each change of the query text replaces both ItemsContainers and requests the first artist
 * page. Scrolling to the end requests further artist pages until personsContainer.canLoadElse is
 * false, and only then video pages. Replies are matched by identity against the current
 * containers, and a match rebuilds the list through updateList and updateItems. updateItems lays
 * the list out as a title, artist rows, a title, video rows, then a loader row while isLoading is
 * true. The views used for input and the voice and clear buttons belong to the activity's action
 * bar layout, not this fragment's view.
 */
package ru.valvonex.music.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.view.IListItem;
import ru.valvonex.music.R;
import ru.valvonex.music.media.IviVideoPlayerActivity;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.ItemsContainer;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.adapter.ListItemAdapter;
import ru.valvonex.music.view.dialogs.AddToChannelDialog;
import ru.valvonex.music.view.widget.ArtistDoubleView;
import ru.valvonex.music.view.widget.AsyncImageView;
import ru.valvonex.music.view.widget.VideoDoubleView;

public class FragmentSearch extends MusicBaseFragment implements Handler.Callback, TextWatcher, View.OnClickListener
{
    private AutoCompleteTextView mInput;
    private View mButtonVoice, mButtonClear;
    private View mEmptyView;
    /**
     * The query of the current search, written to saved state by saveState.
     */
    private String mQuery;
    /**
     * Text captured by beforeTextChanged, so afterTextChanged can skip edits that leave the text
     * unchanged.
     */
    private String mBeforeText;


    /**
     * Both containers are replaced on every new query. handleMessage's identity checks rely on
     * this, so replies for a previous query are ignored.
     */
    private ItemsContainer<Person> personsContainer;
    private ItemsContainer<MusicInfo> videosContainer;

    /**
     * View type ids handed to ListItemAdapter. TYPES_COUNT must exceed every type returned by
     * getType, because it is passed as the number of view types.
     */
    public static final int TYPE_ARTIST = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_TITLE = 2;
    public static final int TYPE_LOADER = 3;
    public static final int TYPES_COUNT = 4;

    /**
     * True from a request until the reply for the current container arrives. It adds the loader
     * row and keeps onScroll from sending another request.
     */
    private boolean isLoading = false;

    private ListView mListView;
    private ListItemAdapter mAdapter;
    private IListItem loaderItem;
    
    public FragmentSearch()
    {
        super();
        personsContainer = new ItemsContainer<>();
        videosContainer = new ItemsContainer<>();

        // One loader item is reused for every rebuild of the list.
        loaderItem = new LoaderItem();
    }

    @Override
    public int getName()
    {
        return MainActivity.FRAGMENT_SEARCH;
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GAEvents.trackScreenEvent(GAEvents.ScreenEvent.search);
        Presenter.getInst().subscribe(this);
    }



    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Presenter.getInst().unsubscribe(this);
    }



    @Override
    public void saveState(Bundle state)
    {
        super.saveState(state);
        // Saved under the same key that onCreateView reads from its arguments.
        state.putString("query", mQuery);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_search, null);

        // The action bar layout must be set before the activity's search_input and buttons are
        // looked up below.
        setActionBarView(R.layout.action_bar_search);

        if (BaseUtils.isLand(getActivity()))
        {
            setTitle(R.string.main_page_title);
        }

        // The adapter starts from the containers as they are at this point. initSearch then
        // replaces them and rebuilds the list.
        mAdapter = new ListItemAdapter(updateItems(), getActivity().getLayoutInflater(), TYPES_COUNT);
        mListView = (ListView) v.findViewById(R.id.list_view);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(mAdapter);

        mEmptyView = v.findViewById(R.id.offline_view);
        mEmptyView.findViewById(R.id.button_refresh).setOnClickListener(this);
        // As the list's empty view, mEmptyView is shown by the ListView whenever the adapter has
        // no rows. setEmpty and setOfflineMode also set its label and refresh button.
        mListView.setEmptyView(mEmptyView);

        String query = getArguments().getString("query");

        // Runs before mInput is assigned, so initSearch must not touch the input.
        initSearch(query);
        mInput = (AutoCompleteTextView)getActivity().findViewById(R.id.search_input);
        // The input lives in the activity's layout, so this clears any editor action listener,
        // item-click listener and adapter it carries before the watcher is added.
        disableAutoComplete();

        mInput.addTextChangedListener(this);
        mInput.requestFocus();

        mButtonVoice = getActivity().findViewById(R.id.search_button_voice);
        mButtonClear = getActivity().findViewById(R.id.button_clear_input);

        mButtonVoice.setOnClickListener(this);
        mButtonClear.setOnClickListener(this);
        // The watcher is already attached, so this setText goes through afterTextChanged. If the
        // field's text differs from query, it starts another search with new containers, and
        // replies for the containers from the initSearch above then fail the identity check.
        mInput.setText(query);
        // Puts the cursor after the text; a null query gives position 0.
        mInput.setSelection(query != null ? query.length() : 0);

        // The soft keyboard is opened only when there is no query to show.
        if (TextUtils.isEmpty(query))
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mInput, 0);
        }

        return v;
    }

    private void disableAutoComplete()
    {
        mInput.setOnEditorActionListener(null);
        mInput.setOnItemClickListener(null);
        mInput.setAdapter((ArrayAdapter<String>) null);
    }



    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.search_button_voice:
                // The voice result comes back in onActivityResult under the same request code.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                startActivityForResult(intent, Constants.VOICE_SEARCH_FAGMENT);
                break;

            case R.id.button_clear_input:
                // Goes through the watcher like typing: the empty query starts a new search and
                // switches the clear button back to the voice button.
                mInput.setText("");
                break;

            case R.id.button_refresh:
                // Only re-checks the network and rebuilds the list from the current containers; no
                // request is sent.
                updateList(false);
                break;

            default:
                break;
        }
    }

    /**
     * Loader row appended last while isLoading is true. It inflates a new view on every call and
     * ignores convertView.
     */
    class LoaderItem implements IListItem
    {
        @Override
        public int getType()
        {
            // Qualified: IListItem's own TYPE_LOADER (12) would otherwise shadow this one.
            return FragmentSearch.TYPE_LOADER;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView)
        {
            return inflater.inflate(R.layout.loader, null);
        }
    }

    /**
     * Section header for the artists or videos block. getView casts the row to TextView, so the
     * list_item_title layout's root must be a TextView.
     */
    class TitleItem implements IListItem
    {
        private int stringRes;

        public TitleItem(int stringRes)
        {
            this.stringRes = stringRes;
        }


        @Override
        public int getType()
        {
            return TYPE_TITLE;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView)
        {
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.list_item_title, null);
            }

            ((TextView)convertView).setText(stringRes);

            return convertView;
        }
    }

    /**
     * Phone row for one artist, caching its child views in a Tag holder on the row so recycled
     * rows skip findViewById.
     */
    class ArtistItem implements IListItem, View.OnClickListener
    {
        private Person artist;

        public ArtistItem(Person person)
        {
            artist = person;
        }

        @Override
        public int getType()
        {
            return TYPE_ARTIST;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView)
        {
            Tag tag;
            if (convertView == null)
            {
                tag = new Tag();
                convertView = inflater.inflate(R.layout.item_artist, null);

                tag.avatarView = (AsyncImageView) convertView.findViewById(R.id.avatar);
                tag.titleView = (TextView) convertView.findViewById(R.id.title);
                tag.likeButton = convertView.findViewById(R.id.button_like);
                // Keeps the like button from taking focus, so the row itself can still take the
                // touch.
                tag.likeButton.setFocusable(false);

                convertView.setTag(tag);
            }
            else
            {
                tag = (Tag) convertView.getTag();
            }

            // Both listeners are set on every bind, so a recycled row acts on the artist it now
            // shows.
            convertView.setOnClickListener(this);
            tag.likeButton.setOnClickListener(this);
            tag.avatarView.setUrl(artist.avatar, null);
            tag.titleView.setText(artist.name);
            tag.likeButton.setSelected(artist.isFavorite);
            return convertView;
        }

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.button_like:
                    toFromFavorite(view, artist);
                    break;

                default:
                    // Every click other than the like button, that is the row itself, opens the
                    // artist channel with the person under "param_person".
                    Bundle data = new Bundle();
                    data.putParcelable("param_person", artist);
                    showFragmentTwo(data, MainActivity.FRAGMENT_ARTIST_CHANNEL);
                    break;
            }
        }

        class Tag
        {
            AsyncImageView avatarView;
            TextView titleView;
            View likeButton;
        }

        protected void toFromFavorite(View view, Person artist)
        {
            User user = UserController.getInstance().getCurrentUser();
            if (user != null)
            {
                // The button's own shown state flips before model message 2135 is sent. Without
                // a current user, nothing is sent and login opens instead.
                view.setSelected(!view.isSelected());
                Presenter.getInst().sendModelMessage(Constants.ARTIST_TO_FROM_FAVORITE, artist);
            }
            else
            {
                showFragmentTwo(null, MainActivity.FRAGMENT_LOGIN);
            }
        }
    }

    class ArtistTabletItem implements IListItem
    {

        /**
         * On tablets each row holds two artists. The second is null when the last row of an odd
         * count has only one.
         */
        private Person[] artists = new Person[2];
        public ArtistTabletItem(Person person1, Person person2)
        {
            artists[0] = person1;
            artists[1] = person2;
        }

        @Override
        public int getType()
        {
            return TYPE_ARTIST;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView)
        {
            if (convertView == null)
            {
                convertView = new ArtistDoubleView(getActivity());
            }
            ((ArtistDoubleView) convertView).setArtists(artists);
            return convertView;
        }
    }

    /**
     * Phone row for one video. The add button opens AddToChannelDialog and a row click starts
     * IviVideoPlayerActivity.
     */
    class VideoItem implements IListItem, View.OnClickListener
    {
        private MusicInfo info;

        public VideoItem(MusicInfo musicInfo)
        {
            info = musicInfo;
        }

        @Override
        public int getType()
        {
            return TYPE_VIDEO;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView)
        {
            Tag tag;
            if (convertView == null)
            {
                tag = new Tag();
                convertView = inflater.inflate(R.layout.item_music_info, null);
                // The download area is hidden once, when the row view is inflated; recycled rows
                // keep that state.
                convertView.findViewById(R.id.download_layout).setVisibility(View.INVISIBLE);

                tag.posterView = (AsyncImageView) convertView.findViewById(R.id.poster);
                tag.titleView = (TextView) convertView.findViewById(R.id.music_title);
                tag.artistView = (TextView) convertView.findViewById(R.id.music_artist);
                tag.addButton = convertView.findViewById(R.id.button_add);

                convertView.setTag(tag);
            }
            else
            {
                tag = (Tag) convertView.getTag();
            }

            // Set on every bind, as in ArtistItem: a recycled row must act on the video it shows.
            tag.addButton.setOnClickListener(this);
            convertView.setOnClickListener(this);
            tag.titleView.setText(info.title);
            tag.posterView.setUrl(info.getThumb(), null);
            // Requires info.musicArtists to have at least one element, or this line throws.
            tag.artistView.setText(info.musicArtists[0].name);

            return convertView;
        }

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.button_add:
                    AddToChannelDialog dialog = new AddToChannelDialog(getActivity(), new MusicInfo[]{info});
                    dialog.show();
                    break;

                default:
                    // Both fields are changed on the shared MusicInfo before it is parcelled, so
                    // the player receives them and so do later users of the same object.
                    info.needreload = false;
                    info.videoForPlayer = info.video;

                    Intent play = new Intent(getActivity(), IviVideoPlayerActivity.class);
                    Bundle b = new Bundle();
                    b.putParcelable("short_content_info_video_key", info);
                    play.putExtras(b);
                    getActivity().startActivity(play);
                    break;
            }
        }

        class Tag
        {
            View addButton;
            AsyncImageView posterView;
            TextView titleView;
            TextView artistView;
        }
    }

    /**
     * Tablet row pairing two videos, with the second null for an odd count, as in
     * ArtistTabletItem.
     */
    class VideoTabletItem implements IListItem
    {

        private MusicInfo[] infos = new MusicInfo[2];
        public VideoTabletItem(MusicInfo info1, MusicInfo info2)
        {
            infos[0] = info1;
            infos[1] = info2;
        }

        @Override
        public int getType()
        {
            return TYPE_VIDEO;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView)
        {
            if (convertView == null)
            {
                convertView = new VideoDoubleView(getActivity());
            }
            ((VideoDoubleView) convertView).setVideos(infos);
            return convertView;
        }
    }

    /**
     * Builds the full row list from the current containers. The adapter gets a new list on each
     * call rather than changes to the old one.
     */
    private List<IListItem> updateItems()
    {
        List<IListItem> items = new ArrayList<IListItem>();

        // A title row is added only when its section has items, so an empty search yields no rows
        // and setEmpty shows the empty label.
        if (personsContainer.items.size() > 0)
        {
            items.add(new TitleItem(R.string.list_title_artists));
        }

        if(BaseUtils.isTablet())
        {
            final int size = personsContainer.items.size();

            // The loop makes size / 2 + size % 2 rows. For size 5 that is 2 + 1 = 3 rows: items
            // (0,1), (2,3) and (4,null).
            for (int i = 0; i < size / 2 + size % 2; i++)
            {
                Person artist1 = personsContainer.items.get(i*2);
                Person artist2 = i*2 + 1 < size ? personsContainer.items.get(i*2 + 1) : null;

                ArtistTabletItem artistItem = new ArtistTabletItem(artist1, artist2);

                items.add(artistItem);
            }
        }
        else
        {
            for (Person person : personsContainer.items)
            {
                ArtistItem artistItem = new ArtistItem(person);
                items.add(artistItem);
            }
        }

        if (videosContainer.items.size() > 0)
        {
            items.add(new TitleItem(R.string.list_title_videos));
        }

        if(BaseUtils.isTablet())
        {
            final int size = videosContainer.items.size();

            for (int i = 0; i < size / 2 + size % 2; i++)
            {
                MusicInfo info1 = videosContainer.items.get(i*2);
                MusicInfo info2 = i*2 + 1 < size ? videosContainer.items.get(i*2 + 1) : null;

                VideoTabletItem videoItem = new VideoTabletItem(info1, info2);

                items.add(videoItem);
            }
        }
        else
        {
            for (MusicInfo info : videosContainer.items)
            {
                VideoItem videoItem = new VideoItem(info);
                items.add(videoItem);
            }
        }

        // The loader row goes after both sections, since onScroll requests more pages only once
        // the list's end is visible.
        if (isLoading)
        {
            items.add(loaderItem);
        }

        return items;
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // beforeTextChanged always fires before afterTextChanged, so mBeforeText is set whenever
        // it is compared.
        mBeforeText = s.toString();
    }



    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }



    @Override
    public void afterTextChanged(Editable editable)
    {
        final String query = editable.toString();

        // Skips edits that end with the same text, such as setText with identical text, so they
        // start no new search.
        if (!mBeforeText.equals(query))
        {
            boolean isEmpty = TextUtils.isEmpty(query);
            // An empty field shows the voice button; otherwise the clear button replaces it.
            mButtonVoice.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            mButtonClear.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);

            initSearch(query);
        }
    }

    /**
     * Starts a new search. Only the first artist page is requested here; video pages are requested
     * later from onScroll, after artist paging ends.
     */
    private void initSearch(String query)
    {
        mQuery = query;
        personsContainer = new ItemsContainer<>();
        personsContainer.params.putString("query", query);
        videosContainer = new ItemsContainer<>();
        videosContainer.params.putString("query", query);
        // Sets isLoading before the request, so the loader row appears and onScroll waits for the
        // reply.
        updateList(true);
        Presenter.getInst().sendModelMessage(Constants.REQUEST_SEARCH_ARTISTS, personsContainer);
    }



    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        // True when the last row is on screen. For example, first 5 plus 10 visible equals a total
        // of 15.
        final boolean isLastItemVisible = (firstVisibleItem + visibleItemCount == totalItemCount);

        if (isLastItemVisible && !isLoading)
        {
            // Artist pages are drained before any video page is requested, so videos appear only
            // after artists run out.
            if (personsContainer.canLoadElse)
            {
                updateList(true);
                Presenter.getInst().sendModelMessage(Constants.REQUEST_SEARCH_ARTISTS, personsContainer);
            }
            else if (videosContainer.canLoadElse)
            {
                updateList(true);
                Presenter.getInst().sendModelMessage(Constants.SEARCH, videosContainer);
            }
        }
    }

    private void updateList(boolean loading)
    {
        // isLoading is updated even when offline. The list is then not rebuilt, but callers still
        // send their request.
        isLoading = loading;

        // Offline mode hides the list and shows the refresh button instead of rebuilding the rows.
        if (!BaseUtils.isNetworkAvailable(getActivity()))
        {
            setOfflineMode(true);
        }
        else
        {
            setOfflineMode(false);

            // mAdapter is null until onCreateView creates it, so calls before then only update the
            // flags.
            if (mAdapter != null)
            {
                mAdapter.setData(updateItems());
                setEmpty(mAdapter.getCount() == 0);
            }
        }

    }

    /**
     * Shows the empty label without the refresh button that setOfflineMode shows. When not empty,
     * only visibility changes and the label keeps its last text.
     */
    protected void setEmpty(boolean empty)
    {
        if (mEmptyView != null)
        {
            if (empty)
            {
                ((TextView)mEmptyView.findViewById(R.id.label)).setText(R.string.empty_list);
                mEmptyView.findViewById(R.id.button_refresh).setVisibility(View.INVISIBLE);
            }

            mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    private void setOfflineMode(boolean isOffline)
    {
        if (mEmptyView != null)
        {
            if (isOffline)
            {
                // The list is hidden directly here, because its empty view appears on its own only
                // when the adapter has no rows.
                mListView.setVisibility(View.GONE);
                ((TextView)mEmptyView.findViewById(R.id.label)).setText(R.string.channel_offline_mode);
                mEmptyView.findViewById(R.id.button_refresh).setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
            else
            {
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }



    @Override
    public boolean handleMessage(Message msg)
    {
        boolean result = false;
        switch (msg.what)
        {
            case Constants.PUT_ARTISTS:

                // Only the reply for the current container's object rebuilds the list and clears
                // isLoading. Replies for replaced containers are ignored.
                if (personsContainer == msg.obj)
                {
                    updateList(false);
                }

                // Both search replies count as handled even when they belong to an old container.
                result = true;
                break;
            case Constants.SEARCH_PUT:

                if (videosContainer == msg.obj)
                {
                    updateList(false);
                }

                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.VOICE_SEARCH_FAGMENT && resultCode == Activity.RESULT_OK)
        {
            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The first recognition match is used. With no matches the query is null, and setText
            // clears the field.
            String query = (textMatchList != null && textMatchList.size() > 0) ? textMatchList.get(0) : null;
            // The watcher reacts to this like typing and starts a new search if the text changed.
            mInput.setText(query);

        }
    }
}
