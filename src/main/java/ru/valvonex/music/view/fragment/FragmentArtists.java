/*
 * Lists artists on two tabs, all and favourite, placing a fresh TabContentFragment into the tab's
 * container whenever the selected tab changes. The outer fragment keeps one bundle per tab tag in
 * its own arguments. The inner fragment swaps that bundle in on create and writes its search text
 * back on destroy, so a tab shown again restores its query. The inner fragment subscribes to the
 * Presenter, sends model messages carrying an ItemsContainer, and accepts a PUT_ARTISTS reply only
 * for the container it currently holds. The favourite tab filters its loaded artists by name
 * locally, while the all tab sends each non-empty query to the model as a search.
 */
package ru.valvonex.music.view.fragment;

import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.view.BaseFragment;
import ru.valvonex.music.R;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.ItemsContainer;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.adapter.ArtistsAdapter;
import ru.valvonex.music.view.adapter.ArtistsPhoneAdater;
import ru.valvonex.music.view.adapter.ArtistsTabletAdapter;

public class FragmentArtists extends MusicBaseFragment implements TabHost.OnTabChangeListener
{
	private static final String PARAM_TAB = "param_tab";

	private static final String TAB_FAVORITE = "favorite";
	private static final String TAB_ALL = "all";

	private TabHost mTabHost;
	/**
	 * Starts at -1 so the first onTabChanged call always differs from the TabHost index and loads
	 * that tab; saveState stores this value as it stands.
	 */
	private int mCurrentTab = -1;

	@Override
	public int getName()
	{
		return MainActivity.FRAGMENT_ARTISTS;
	}

	@Override
	public void saveState(Bundle bundle)
	{
		super.saveState(bundle);
		bundle.putInt(PARAM_TAB, mCurrentTab);
	}

	@Override
	public void restoreState(Bundle bundle)
	{
		super.restoreState(bundle);
		// Bundle.getInt gives 0 when the key is absent, which selects the all tab.
		int currentTab = bundle.getInt(PARAM_TAB);
		mTabHost.setCurrentTab(currentTab);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_artists, null);

		setTitleWithPrefix(R.string.artists);
		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);

		return v;
	}

	@Override
	public void onStart()
	{
		initTabs();
		super.onStart();
	}

	private void initTabs()
	{
		mTabHost.setup();
		// The listener is set before any tab is added, so selecting the first added tab already
		// reaches onTabChanged.
		mTabHost.setOnTabChangedListener(this);
		mTabHost.addTab(newTab(getView(), TAB_ALL, R.string.all, R.layout.tab_indicator_left, R.id.tab_left));
		mTabHost.addTab(newTab(getView(), TAB_FAVORITE, R.string.favorite, R.layout.tab_indicator_right, R.id.tab_right));
	}

	private TabHost.TabSpec newTab(View v, String tag, int labelId, int tabIndicator, int tabContent)
	{
		// Inflated against the tabs widget for its layout parameters but not attached;
		// setIndicator hands it to the TabHost.
		View indicator = LayoutInflater.from(getActivity()).inflate(tabIndicator, (ViewGroup) v.findViewById(android.R.id.tabs), false);
		((TextView) indicator.findViewById(R.id.text)).setText(labelId);

		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(tabContent);
		return tabSpec;
	}

	public void setTabArgs(String tab, Bundle args)
	{
		// The tag is also put into the bundle itself, so an inner fragment that adopts this bundle
		// still finds its "tab" key.
		args.putString("tab", tab);
		getArguments().putBundle(tab, args);
	}

	public Bundle getTabArgs(String tab)
	{
		// Before a tab has saved anything, the tab starts from an empty bundle of its own.
		Bundle bundle = getArguments().getBundle(tab);
		if (bundle == null)
		{
			bundle = new Bundle();
		}

		return bundle;
	}

	@Override
	public void onTabChanged(String tabId)
	{
		// Acts only on a real index change, so a nested callback for the tab already recorded does
		// nothing.
		if (mCurrentTab != mTabHost.getCurrentTab())
		{
			if (TAB_ALL.equals(tabId))
			{
				updateTab(tabId, R.id.tab_left);

			} else if (TAB_FAVORITE.equals(tabId))
			{
				final User user = UserController.getInstance().getCurrentUser();
				if (user == null)
				{
					// From the all tab (index 0), a signed-out user picking favourite gets the
					// login screen; setCurrentTab(0) calls back here with index 0 equal to
					// mCurrentTab, so the all list is kept and mCurrentTab stays 0.
					showFragmentTwo(null, MainActivity.FRAGMENT_LOGIN);
					mTabHost.setCurrentTab(0);
					return;
				}

				updateTab(tabId, R.id.tab_right);
			}
			mCurrentTab = mTabHost.getCurrentTab();
		}
	}

	private void updateTab(String tab, int containerId)
	{
		View view = getView();
		// Nothing is placed before the view exists or for a null tag.
		if (view != null && tab != null)
		{
			Bundle args = new Bundle();
			args.putString("tab", tab);

			// A new fragment is made each time and given only its tab tag; it loads the tab's
			// saved bundle itself in onCreate.
			BaseFragment fragment = new TabContentFragment();
			fragment.setArguments(args);

			getActivity().getFragmentHelper().replaceFragment(fragment, containerId);
		}
	}

	class TabContentFragment extends BaseFragment implements Handler.Callback, AdapterView.OnItemClickListener, TextWatcher, View.OnClickListener
	{

		private View mVoiceButton;
		private View mClearButton;
		private EditText mSearchInput;
		private String mBeforeText;
		private Handler mSearchHandler;
		private String mTab;
		private boolean mIsFavoriteTab;
		private View mEmptyView;
		private ListView mListView;
		private ArtistsAdapter mAdapter;
		private ItemsContainer<Person> mItemsContainer;

		@Override
		public int getName()
		{
			return -1;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			GAEvents.trackScreenEvent(GAEvents.ScreenEvent.artists);

			Presenter.getInst().subscribe(this);
			// The tag must be read before setArguments replaces the bundle with the tab's saved
			// one.
			mTab = getArguments().getString("tab");
			setArguments(FragmentArtists.this.getTabArgs(mTab));
			mIsFavoriteTab = mTab.equals(TAB_FAVORITE);

			mItemsContainer = new ItemsContainer<Person>(Constants.GET_ARTISTS);
			mItemsContainer.params.putBoolean("is_favorite", mIsFavoriteTab);
			mSearchHandler = new Handler();
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			// The current text goes into the arguments, and the whole bundle goes back to the
			// outer fragment under this tab, so the next fragment for this tab restores the query
			// in onCreateView.
			getArguments().putString("query", mSearchInput.getText().toString());
			mAdapter = null;
			FragmentArtists.this.setTabArgs(mTab, getArguments());
			Presenter.getInst().unsubscribe(this);
		}

		@Override
		public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.search_list, null);
			mEmptyView = v.findViewById(R.id.offline_view);
			mSearchInput = (EditText) v.findViewById(R.id.search_input);
			mVoiceButton = v.findViewById(R.id.search_button_voice);
			mClearButton = v.findViewById(R.id.button_clear_input);

			mVoiceButton.setOnClickListener(this);
			mClearButton.setOnClickListener(this);
			mSearchInput.addTextChangedListener(this);

			boolean isTablet = BaseUtils.isTablet();
			mAdapter = isTablet ? new ArtistsTabletAdapter(getActivity()) : new ArtistsPhoneAdater(getActivity());

			mListView = (ListView) v.findViewById(R.id.list_view);
			mListView.setOnScrollListener(this);
			mListView.setOnItemClickListener(this);
			mListView.setSelector(android.R.color.transparent);
			mListView.setAdapter(mAdapter);

			final String savedQuery = getArguments().getString("query");
			// The watcher is already attached, so a non-empty saved query runs through
			// afterTextChanged like typed text; an empty one equals the empty field and triggers
			// nothing.
			mSearchInput.setText(savedQuery == null ? "" : savedQuery);

			mEmptyView.findViewById(R.id.button_refresh).setOnClickListener(this);
			return v;
		}

		/**
		 * setOfflineMode and setEmpty share mEmptyView with different labels; offline shows the
		 * refresh button, while empty hides it but keeps its space.
		 */
		protected void setOfflineMode(boolean offline)
		{
			if (offline)
			{
				mListView.setVisibility(View.GONE);
				((TextView) mEmptyView.findViewById(R.id.label)).setText(R.string.channel_offline_mode);
				mEmptyView.findViewById(R.id.button_refresh).setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.VISIBLE);
			} else
			{
				mListView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
			}
		}

		protected void setEmpty(boolean empty)
		{
			if (empty)
			{
				((TextView) mEmptyView.findViewById(R.id.label)).setText(R.string.empty_list);
				mEmptyView.findViewById(R.id.button_refresh).setVisibility(View.INVISIBLE);
				mListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
			} else
			{
				mListView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			Person person = (Person) mAdapter.getItem(position);
			Bundle args = new Bundle();
			// Same key as FragmentArtistChannel.PARAM_PERSON, which the channel screen reads in
			// its onCreate.
			args.putParcelable("param_person", person);
			showFragmentTwo(args, MainActivity.FRAGMENT_ARTIST_CHANNEL);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

			// For example, first 10, visible 5 and total 15 gives true; an empty list gives 0 + 0
			// == 0, which is also true.
			final boolean lastItemVisible = (firstVisibleItem + visibleItemCount == totalItemCount);
			// The adapter's loading flag stops a second request while one is pending, and only a
			// container with canLoadElse set is requested again.
			if (lastItemVisible && mItemsContainer != null && !mAdapter.isLoading())
			{
				if (mItemsContainer.canLoadElse)
				{
					requestData();
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message message)
		{
			switch (message.what)
			{
				case Constants.PUT_ARTISTS:
					// Identity check: each new search or reload builds a new container, so replies
					// to older ones are dropped and this returns false.
					if (mItemsContainer == message.obj)
					{
						mAdapter.setIsLoading(false);
						String query = mSearchInput.getText() != null ? mSearchInput.getText().toString() : null;
						if (mIsFavoriteTab)
						{
							// Favourites are filtered locally against the text as it stands when
							// the reply arrives.
							mAdapter.setData(query(query, mItemsContainer.items));
						} else
						{
							final String requestedQuery = mItemsContainer.params.getString("query");
							// A full-list container holds no "query", so its null equals an empty
							// field; a reply is shown only if its query still matches the text in
							// the field.
							if (equals(query, requestedQuery))
							{
								mAdapter.setData(new ArrayList<Person>(mItemsContainer.items));
							}
						}
						setEmpty(mAdapter.getCount() == 0);
						return true;
					}
					break;
				case Constants.CONNECTIVITY_CHANGE_OFF:
					mSearchHandler.removeCallbacks(searchRunnable);
					setOfflineMode(true);
					break;
			}

			return false;
		}

		private boolean equals(String a, String b)
		{
			// Null and "" count as the same empty value: (null, "") gives true, ("a", null) gives
			// false and ("a", "a") gives true.
			return TextUtils.isEmpty(a) && TextUtils.isEmpty(b) || !(TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) && a.equals(b);
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
		{
			// Kept so that afterTextChanged can skip changes that leave the text the same, e.g.
			// setText with the current value.
			mBeforeText = sequence.toString();
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable editable)
		{
			String query = editable.toString();
			if (!mBeforeText.equals(query))
			{
				boolean isEmpty = TextUtils.isEmpty(query);
				mVoiceButton.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
				mClearButton.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);
				setEmpty(false);

				if (!mIsFavoriteTab)
				{
					mAdapter.setIsLoading(true);
					mAdapter.setData(new ArrayList<Person>());

					if (!isEmpty)
					{
						// Removing first leaves at most one queued search; the runnable reads the
						// field when it runs, not when it is posted.
						mSearchHandler.removeCallbacks(searchRunnable);
						mSearchHandler.postDelayed(searchRunnable, 0);
					} else
					{
						if (!BaseUtils.isNetworkAvailable(getActivity()))
						{
							setOfflineMode(true);
						} else
						{
							mSearchHandler.removeCallbacks(searchRunnable);
							// An empty field reloads the full list with a new container, so
							// replies to any search still pending no longer match.
							mItemsContainer = new ItemsContainer<Person>(Constants.GET_ARTISTS);
							mItemsContainer.params.putBoolean("is_favorite", mIsFavoriteTab);
							Presenter.getInst().sendModelMessage(mItemsContainer.requestCode, mItemsContainer);
						}
					}
				} else
				{
					// Favourites need no request: the items already loaded are filtered, and the
					// empty view is shown only when online with no match.
					List<Person> data = query(query, mItemsContainer.items);
					mAdapter.setData(data);
					boolean offlineMode = !BaseUtils.isNetworkAvailable(getActivity());
					setOfflineMode(offlineMode);
					if (data.size() == 0 && !offlineMode)
					{
						setEmpty(true);
					}
				}
			}
		}

		Runnable searchRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (!BaseUtils.isNetworkAvailable(getActivity()))
				{
					setOfflineMode(true);
				} else
				{
					String query = mSearchInput.getText().toString();
					// The search container carries the query that handleMessage compares with the
					// field, and no favourite flag.
					mItemsContainer = new ItemsContainer<Person>(Constants.REQUEST_SEARCH_ARTISTS);
					mItemsContainer.params.putString("query", query);
					Presenter.getInst().sendModelMessage(mItemsContainer.requestCode, mItemsContainer);
				}
			}
		};

		private void requestData()
		{
			if (!BaseUtils.isNetworkAvailable(getActivity()))
			{
				setOfflineMode(true);
			} else
			{
				// Resends the current container as it is; loading is marked so that onScroll sends
				// nothing more until the reply arrives.
				mAdapter.setIsLoading(true);
				setEmpty(false);
				Presenter.getInst().sendModelMessage(mItemsContainer.requestCode, mItemsContainer);
			}
		}

		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.search_button_voice:
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					// The request code depends on the tab, so each tab's onActivityResult accepts
					// only its own result.
					startActivityForResult(intent, mIsFavoriteTab ? Constants.VOICE_SEARCH_ARTISTS_FAV :Constants.VOICE_SEARCH_ARTISTS);
					break;
				case R.id.button_clear_input:
					// Clearing goes through afterTextChanged, which reloads or refilters the full
					// list.
					mSearchInput.setText("");
					break;
				case R.id.button_refresh:
					mSearchHandler.removeCallbacks(searchRunnable);
					// Favourites and an empty field reload the full list, built as in onCreate;
					// only a typed query is searched again.
					if (mIsFavoriteTab || TextUtils.isEmpty(mSearchInput.getText()))
					{
						mItemsContainer = new ItemsContainer<Person>(Constants.GET_ARTISTS);
						mItemsContainer.params.putBoolean("is_favorite", mIsFavoriteTab);
						requestData();
					} else
					{
						mSearchHandler.postDelayed(searchRunnable, 0);
					}
					break;
			}
		}

		private List<Person> query(String query, List<Person> list)
		{
			if (!TextUtils.isEmpty(query))
			{
				List<Person> newList = new ArrayList<Person>();
				for (Person person : list)
				{
					// Case-insensitive substring match: "bea" matches "The Beatles" because both
					// sides are turned to upper case.
					if (person.name.toUpperCase().contains(query.toUpperCase()))
					{
						newList.add(person);
					}
				}

				return newList;
			}

			// An empty query returns the passed list itself, not a copy.
			return list;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);

			int acceptRequest = mIsFavoriteTab ? Constants.VOICE_SEARCH_ARTISTS_FAV : Constants.VOICE_SEARCH_ARTISTS;
			if (requestCode == acceptRequest && resultCode == Activity.RESULT_OK)
			{
				ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String query = null;
				if (thingsYouSaid != null && thingsYouSaid.size() > 0)
				{
					// Only the first recognition result is used; setting it runs afterTextChanged,
					// which searches or filters as if the text had been typed.
					query = thingsYouSaid.get(0);
				}
				mSearchInput.setText(query == null ? "" : query);
			}
		}
	}
}
