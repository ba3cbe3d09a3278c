/*
 * Settings screen that shows and edits playback quality, the auto-save and Wi-Fi-only flags, the
 * size of downloaded files, and VK and Facebook account linking. onCreateView binds the widgets,
 * loads current values from VIPSettings and calls updateUI. Clicks and switch changes write
 * straight back to VIPSettings, or start login or model work through the Presenter. The fragment
 * subscribes to the Presenter in onCreate and unsubscribes in onDestroy; in between, handleMessage
 * turns model replies into UI refreshes and loader changes. The VIP block and the linking state
 * depend on a logged-in user, and without one the social buttons open the login screen.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.widget.LoginButton;
import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.social.AuthDialog;
import ru.valvonex.framework.social.Service;
import ru.valvonex.framework.utils.L;
import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.framework.utils.RemoteWorkStatus;
import ru.valvonex.music.R;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.VIPSettings;
import ru.valvonex.music.model.download.IviDownloadManager;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.widget.Switcher;

public class FragmentSettings extends MusicBaseFragment implements View.OnClickListener, Switcher.OnCheckChangedListener,
		Handler.Callback {

	/**
	 * Indexed by quality level (0 auto, 1 normal, 2 HD), matching the ids handled in onClick and
	 * the value stored in VIPSettings.
	 */
	private Button[] mQualityButtons;
	private View mLayoutVipSettings;
	private Button mVkButton;
	private LoginButton mFbButton;
	private Switcher mSwitcherAutoSave;
	private Switcher mSwitcherOnlyWifi;
	private TextView mDownloadedFilesSize;
	private Button mDeleteDownloadsButton;
	@Override
	public int getName() {
		return MainActivity.FRAGMENT_SETTINGS;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GAEvents.trackScreenEvent(GAEvents.ScreenEvent.settings);
		// Registers for Presenter messages delivered to handleMessage; the matching unsubscribe is
		// in onDestroy.
		Presenter.getInst().subscribe(this);
	}

	public void onDestroy() {
		super.onDestroy();
		Presenter.getInst().unsubscribe(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, null);

		setTitleWithPrefix(R.string.settings);
		
		mLayoutVipSettings = v.findViewById(R.id.layout_vip_settings);
		mVkButton = (Button) v.findViewById(R.id.button_switch_vk);
		mFbButton = (LoginButton) v.findViewById(R.id.button_switch_fb);
		mSwitcherAutoSave = (Switcher) v.findViewById(R.id.switcher_auto_save);
		mSwitcherOnlyWifi = (Switcher) v.findViewById(R.id.switcher_only_wifi);
		mQualityButtons = new Button[3];
		mQualityButtons[0] = (Button) v.findViewById(R.id.quality_auto);
		mQualityButtons[1] = (Button) v.findViewById(R.id.quality_normal);
		mQualityButtons[2] = (Button) v.findViewById(R.id.quality_hd);
		mDownloadedFilesSize = (TextView) v.findViewById(R.id.text_downloaded_size);
		mDeleteDownloadsButton = (Button) v.findViewById(R.id.button_delete_loaded_videos);

		mDeleteDownloadsButton.setOnClickListener(this);
		// Initial states come from VIPSettings and are set before the listeners are attached, so a
		// change reported during setup cannot reach onCheckChanged and be written back.
		mSwitcherAutoSave.setSelected(VIPSettings.isAutosave());
		mSwitcherOnlyWifi.setSelected(VIPSettings.isViaWifiOnly());
		mSwitcherAutoSave.setOnCheckChangedListener(this);
		mSwitcherOnlyWifi.setOnCheckChangedListener(this);
		mVkButton.setOnClickListener(this);
		mFbButton.setOnClickListener(this);
		for (Button button : mQualityButtons) {
			button.setOnClickListener(this);
		}
		// Runs only after every field is bound, since updateUI touches the buttons, the VIP layout
		// and the size text.
		updateUI();
		return v;
	}

	/**
	 * Recomputes every user-dependent part of the screen; it also runs on each refresh message in
	 * handleMessage.
	 */
	private void updateUI() {
		User user = UserController.getInstance().getCurrentUser();
		setQuality(VIPSettings.getQuality());
		boolean isFvodActive = FvodController.getInstance().isFvodActive();
		// The VIP block is visible only when a user is logged in and FVOD is active; if either is
		// missing, the block is hidden.
		mLayoutVipSettings.setVisibility(user != null && isFvodActive ? View.VISIBLE : View.GONE);
		if (user != null) {
			L.ee(user.joinVk);
			mVkButton.setSelected(user.joinVk);
			mFbButton.setSelected(user.joinFb);
			// A linked account disables its button, so switchSocial is reached only for a service
			// not yet linked.
			mVkButton.setEnabled(!user.joinVk);
			mFbButton.setEnabled(!user.joinFb);
			mVkButton.setText(user.joinVk ? R.string.switched_on : R.string.switch_on);
			mFbButton.setText(user.joinFb ? R.string.switched_on : R.string.switch_on);
			// Here the file size is refreshed only for a logged-in user; after a delete,
			// handleMessage refreshes it directly.
			updateFilesSize();
		}
	}
	
	private void updateFilesSize() {
		// Bytes are divided by 1,000,000 and truncated: 1,500,000 bytes shows 1, while 999,999
		// shows 0, which also disables the delete button.
		int totalMBytes = (int) (IviDownloadManager.getInstance().getDownloadedFilesSize() / 1000000);
		mDownloadedFilesSize.setText(getString(R.string.downloaded_files_size, totalMBytes));
		mDeleteDownloadsButton.setEnabled(totalMBytes > 0);
	}

	/**
	 * Selects the button at index q, clears the others and stores q; a value outside 0..2 selects
	 * nothing and stores nothing. updateUI passes the stored value, so that call writes back the
	 * same number.
	 */
	private void setQuality(int q) {
		for (int i = 0; i < mQualityButtons.length; i++) {
			if (i == q) {
				mQualityButtons[i].setSelected(true);
				VIPSettings.setQuality(i);
			} else {
				mQualityButtons[i].setSelected(false);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.quality_auto:
				setQuality(0);
				break;
			case R.id.quality_normal:
				setQuality(1);
				break;
			case R.id.quality_hd:
				setQuality(2);
				break;
			case R.id.button_delete_loaded_videos:
				// The loader stays up until the DELETE_LOCAL_CHANNELS reply reaches handleMessage,
				// which hides it and recomputes the size.
				showLoader(R.string.wait);
				Presenter.getInst().sendModelMessage(Constants.DELETE_LOCAL_CHANNELS);
				break;
			case R.id.button_switch_vk:
				// 0 selects VK through AuthDialog and 1 selects Facebook through the LoginButton.
				switchSocial(0);
				break;
			case R.id.button_switch_fb:
				switchSocial(1);
				break;
		}
	}

	@Override
	public void onCheckChanged(Switcher switcher, boolean checked) {
		// Each switch persists its new value at once; no other state is touched.
		switch (switcher.getId()) {
			case R.id.switcher_auto_save:
				VIPSettings.setAutoSave(checked);
				break;
			case R.id.switcher_only_wifi:
				VIPSettings.setViaWifiOnly(checked);
				break;
		}

	}
	/**
	 * Linking needs a logged-in user; the int also goes to AuthDialog as the service type.
	 */
	private void switchSocial(int social) {
				User user = UserController.getInstance().getCurrentUser();
				if (user != null) {
						switch (social) {
							case 0:
								// The VK token is stored before 6208 is sent with the credentials.
								// The login's 6206 reply then refreshes the UI.
								new AuthDialog(getActivity(), social, new AuthDialog.OnLogin() {
									@Override
									public void onLogin(int type, Service service) {
										UserController.getInstance().setCurrentVkToken(service.getToken(), service.userId);
										final LoginPasswordContainer lpc = LoginPasswordContainer.createVkontakte(service.mid, service.sid);
										Presenter.getInst().sendModelMessage(6208, lpc);
									}
								}   ).show();
								break;
							case 1:
								// Facebook login is started by the LoginButton itself rather than
								// through AuthDialog.
								mFbButton.initLogin();
								break;
						}
				}
				else {
						// Not logged in: open the authorization screen
						showFragmentTwo(null, MainActivity.FRAGMENT_LOGIN);

				}

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// These messages refresh the whole screen; 6206 ends a login, which links VK or
			// Facebook when a user is logged in.
			case 1054:
			case 6206:
			case 6208:
				updateUI();
				break;
			case Constants.DELETE_LOCAL_CHANNELS:
				hideLoader();
				updateFilesSize();
				break;
			// Mirrors login progress with the loader: shown while isLogining is true, hidden
			// otherwise.
			case RemoteWorkStatus.MSG_STATUS:
			    RemoteWorkStatus workStatus = (RemoteWorkStatus) msg.obj;
			    if(workStatus.isLogining){
			                        showLoader(R.string.authorization);
			    }else{
			                        hideLoader();
			    }

			    break;

		}
		// Returns false for every message, including the ones acted on above.
		return false;
	}

}
