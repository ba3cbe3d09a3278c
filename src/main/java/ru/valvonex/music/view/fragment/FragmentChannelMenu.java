/*
 * Side menu that lists a create-channel item, a my-channels item, an optional social-network item
 * and one entry per user channel, fading entries according to whether the Fvod options are active.
 * onCreate sends the model GET_USER_CHANNELS and message 2173, and the replies that reach
 * handleMessage store the channel list or the Fvod options and then rebuild the list through
 * updateItems. The two fixed items are built once in initItems and reused on each rebuild. Channel
 * entries are recreated each time, and the selection is moved to the new entry with the same
 * channel id.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.hippoapp.asyncmvp.core.PreferencesManager;
import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.social.AuthDialog;
import ru.valvonex.framework.social.Service;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.view.IListItem;
import ru.valvonex.music.R;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.social.VkontakteUtils;
import ru.valvonex.music.model.value.FvodOptions;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.widget.MenuChannelItem;
import ru.valvonex.music.view.widget.MenuItem;
import ru.valvonex.music.view.widget.MenuItemMyChannels;

/**
 * Фрагмент дополнительного меню.
 */
public class FragmentChannelMenu extends FragmentMenu implements Handler.Callback, BillingHelper.OnPurchaseListener {
	public static final String TAG = FragmentChannelMenu.class.getSimpleName();

	/**
	 * Replaced whole by each PUT_USER_CHANNELS reply, which also recounts mLocalChannelsCount.
	 */
	List<UserChannel> userChannels = new ArrayList<UserChannel>();
	private MenuItem mNewChannelItem;
	private MenuItem mVkItem;
	private FvodOptions mFvodOptions;
	/**
	 * Number of local channels in userChannels; updateItems subtracts it when deciding which
	 * remote channels to fade.
	 */
	private int mLocalChannelsCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
		Presenter.getInst().sendModelMessage(2173);
	}

	@Override
	protected void initItems() {
		mNewChannelItem = new MenuItem(this, R.drawable.menu_icon_new_channel, "Создать канал", MainActivity.FRAGMENT_NEW_CHANNEL) {
			@Override
			public void onClick() {
				// Without a network the item does nothing. Without a logged-in user it opens
				// login instead.
				if (BaseUtils.isNetworkAvailable(FragmentChannelMenu.this.getActivity())) {
					// Offline the item does nothing; online it opens either channel creation or
					// login, depending on whether a user is logged in.
					final boolean userAuthorised = UserController.getInstance().getCurrentUser() != null;
					FragmentChannelMenu.this.showFragmentTwo(FragmentChannelMenu.this.getDefBundle(), userAuthorised ? MainActivity.FRAGMENT_NEW_CHANNEL : MainActivity.FRAGMENT_LOGIN);
				}
			}
		};

		mVkItem = new MenuItem(this, R.drawable.menu_icon_vk, "Вконтакте", MainActivity.FRAGMENT_VK_CHANNEL) {
			@Override
			public void onClick() {
				// Login is checked before the network, so a user who is not logged in reaches the
				// login screen even offline.
				if (UserController.getInstance().getCurrentUser() == null) {
					FragmentChannelMenu.this.showFragmentTwo(FragmentChannelMenu.this.getDefBundle(), MainActivity.FRAGMENT_LOGIN);
				} else if (BaseUtils.isNetworkAvailable(FragmentChannelMenu.this.getActivity())) {
					if (VkontakteUtils.isAuthorized()) {
						FragmentChannelMenu.this.showFragmentTwo(FragmentChannelMenu.this.getDefBundle(), MainActivity.FRAGMENT_VK_CHANNEL);
					} else {
						VkontakteUtils.authorize(FragmentChannelMenu.this.getActivity(), new AuthDialog.OnLogin() {
							@Override
							public void onLogin(int serviceId, Service service) {
								// The token and user id are stored before the screen opens, so the
								// opened screen can use them.
								UserController.getInstance().setCurrentVkToken(service.getToken(), service.userId);
								FragmentChannelMenu.this.showFragmentTwo(FragmentChannelMenu.this.getDefBundle(), MainActivity.FRAGMENT_VK_CHANNEL);
							}
						});
					}
				}
			}
		};
	}

	@Override
	protected void updateItems() {
		final List<IListItem> data = new ArrayList<IListItem>();
		final boolean paid = FvodController.isActive(mFvodOptions);

		data.add(mNewChannelItem);
		data.add(new MenuItemMyChannels());

		if (PreferencesManager.getInst().get("MENU_SHOW_VK", true)) {
			data.add(mVkItem);
		}

		// data holds more than two items only when the social item was added, so the divider
		// appears only with that item and at least one channel.
		if (data.size() > 2 && userChannels != null && userChannels.size() > 0) {
			data.add(new MenuItem.DividerItem());
		}

		int i = 0;
		final int size = userChannels.size();
		for (UserChannel channel : userChannels) {
			final int icon = channel.isLocal ? R.drawable.ic_channel_downloaded : 0;
			MenuChannelItem item = new MenuChannelItem(this, icon, channel, this);
			if (channel.isLocal) {
				// Local channels are faded exactly when the options are not active.
				if (paid) {
					item.setFaded(false);
				} else {
					item.setFaded(true);
				}
			} else {
				// Example: 25 channels, 2 of them local, not paid: i = 0, 1 and 2 give 23, 22 and
				// 21, which are over 20, so remote entries there are faded; from i = 3 on the
				// value is 20 or less and they are not.
				if (!paid && size - i - mLocalChannelsCount > 20) {
					item.setFaded(true);
				} else {
					item.setFaded(false);
				}
			}
			data.add(item);

			// The selection is moved to the rebuilt entry so the identity check in onListItemClick
			// still matches it.
			if (selectedItem != null && selectedItem instanceof MenuChannelItem && ((MenuChannelItem) selectedItem).channel.id == channel.id) {
				selectedItem = item;
			}
			i++;
		}

		mAdapter.setData(data);
	}

	@Override
	public Bundle getDefBundle() {
		Bundle result = new Bundle();
		result.putInt(MusicBaseFragment.PARAM_SOURCE_MENU, MusicBaseFragment.FROM_CONTEXT);
		return result;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		IListItem item = mAdapter.getItem(position);

		if (item instanceof MenuItem) {
			MenuItem menuItem = (MenuItem) item;
			// Tapping the already selected item closes the menu instead of running it again.
			if (menuItem != selectedItem) {
				menuItem.onClick();
			} else {
				close();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case Constants.PUT_USER_CHANNELS:
				// обновляем список
				mLocalChannelsCount = 0;
				userChannels = (List<UserChannel>) msg.obj;
				for (UserChannel channel : userChannels) {
					if (channel.isLocal) {
						mLocalChannelsCount++;
					}
				}
				updateItems();
				break;
			case Constants.PUT_ADDED_CHANNEL_ID:
			// Both messages trigger a fresh channel request, and the list is rebuilt when
			// PUT_USER_CHANNELS answers.
			case Constants.DELETE_LOCAL_CHANNELS:
				Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
				break;
			case Constants.DELETE_CHANNEL:
				if (msg.arg1 > 0) {
					// Removes the channel carried in obj, matched by equals, only when arg1 is
					// positive.
					userChannels.remove(msg.obj);
					updateItems();
				}
				break;
			case 2174:
				// Message 2174 carries the options in obj; message 2176 reads them from the
				// controller instead.
				mFvodOptions = (FvodOptions) msg.obj;
				updateItems();
				break;
			case 2176:
				mFvodOptions = FvodController.getInstance().getFvodOptions();
				updateItems();
				break;
		}
		return false;
	}

	public void refresh() {
		// Rebuilds at once from the data held now, then asks the model for a fresh channel list.
		updateItems();
		Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
	}

	@Override
	public void onSubscriptionPurchased() {
		showFragmentTwo(null, 20);
	}

	@Override
	public void onPurchaseFailed(String msg) {
	}
}
