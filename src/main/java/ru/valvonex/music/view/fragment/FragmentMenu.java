/*
 * Base class for drawer menus. onActivityCreated sets up the list view and its ListItemAdapter,
 * then calls the subclass's initItems and updateItems in that order. setUp must supply the
 * DrawerLayout and gravity before open or close have any effect. The selection is kept in
 * selectedItem and found by matching a fragment id against each MenuItem's attached fragment.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.view.BaseListFragment;
import ru.valvonex.framework.view.IListItem;
import ru.valvonex.music.R;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.adapter.ListItemAdapter;
import ru.valvonex.music.view.widget.MenuChannelItem;
import ru.valvonex.music.view.widget.MenuItem;

abstract public class FragmentMenu extends BaseListFragment implements
		Handler.Callback {
	public MenuItem selectedItem;
	protected ListItemAdapter mAdapter;
	private DrawerLayout mDrawerLayout;
	private int mGravity;

	@Override
	public void onActivityCreated(Bundle state) {
		// The adapter only exists from here on, so updateItems, setSel and setSelByFragmentName
		// need onActivityCreated to have run.
		mAdapter = new ListItemAdapter(getActivity().getLayoutInflater(),
				MenuItem.TYPE_COUNT);
		ListView list = getListView();
		list.setDividerHeight(0);
		list.setSelector(R.drawable.menu_list_selector);
		list.setBackgroundResource(R.drawable.menu_back_xml);
		list.setCacheColorHint(0);
		setListAdapter(mAdapter);

		// initItems runs first because updateItems puts the items it created into the adapter.
		initItems();
		updateItems();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses receive presenter messages through handleMessage from here until onDestroy.
		Presenter.getInst().subscribe(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Presenter.getInst().unsubscribe(this);
	}

	@Override
	public void onStart() {
	}

	/**
	 * Until this is called, open and close do nothing.
	 */
	public void setUp(int gravity, DrawerLayout layout) {
		mGravity = gravity;
		mDrawerLayout = layout;
	}

	abstract protected void initItems();

	abstract protected void updateItems();

	abstract public Bundle getDefBundle();

	public void open() {
		if (mDrawerLayout != null)
			mDrawerLayout.openDrawer(mGravity);
	}

	public void close() {
		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawer(mGravity);
	}

	public void setSel(int selIndex) {
		// A negative index clears the selection. A non-negative index must point to a MenuItem, or
		// the cast fails. The adapter is then notified so the list redraws with the new selection.
		selectedItem = selIndex > -1 ? (MenuItem) mAdapter.getItem(selIndex)
				: null;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the index that was found, or -1 when no entry matches, in which case the selection
	 * is cleared.
	 */
	public int setSelByFragmentName(int fragmentName, Bundle args) {
		int res = getFragmentMenuIndex(fragmentName, args);
		setSel(res);
		return res;
	}

	/**
	 * Returns the first row whose attached fragment equals fragmentName, or -1. For a user
	 * channel, args must hold "param_channel", and the row is cast to MenuChannelItem.
	 */
	private int getFragmentMenuIndex(int fragmentName, Bundle args) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			IListItem item = mAdapter.getItem(i);
			if (item instanceof MenuItem) {
				MenuItem menuItem = (MenuItem) item;
				if (menuItem.getAttachedFragment() == fragmentName) {
					switch (fragmentName) {
					case MainActivity.FRAGMENT_USER_CHANNEL:
						// channel items match only the same channel
						Channel curIviChannel = args
								.getParcelable("param_channel");
						// For example, two channel rows share the user-channel fragment id, and
						// only the row whose channel id equals the argument channel's id is
						// returned; a mismatch keeps the search going.
						if (((MenuChannelItem) item).channel.id == curIviChannel.id)
							return i;
						break;
					default:
						return i;
					}
				}
			}
		}
		return -1;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base menu handles no messages; subclasses override this.
		return false;
	}
}
