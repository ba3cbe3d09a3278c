/*
 * Handles connectivity broadcasts. When the active network is connected, it starts the download
 * progress service, sets ErrorHandler.showConnectionProblemToast to true and sends
 * CONNECTIVITY_CHANGE_ON to the views. When there is no active network, or it is disconnected or
 * unknown, it sets the flag to false and sends CONNECTIVITY_CHANGE_OFF.
 */
package ru.valvonex.music.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.model.download.IviDownloadProgressService;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.utils.ErrorHandler;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    	
        NetworkInfo networkInfo = BaseUtils.getActiveNetworkInfo(context);
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED ) {
        	Intent intentDownloader = new Intent(context, IviDownloadProgressService.class);
    		// The service is started on every connected broadcast, not only on a change from
    		// offline.
    		context.startService(intentDownloader);
    		
    		ErrorHandler.showConnectionProblemToast = true;
    		// internet connected
    		Presenter.getInst().sendViewMessage(Constants.CONNECTIVITY_CHANGE_ON);
    	} else if (networkInfo == null || networkInfo.getState() == NetworkInfo.State.DISCONNECTED || networkInfo.getState() == NetworkInfo.State.UNKNOWN) {
    		// Other states, such as connecting, reach neither branch, so the flag and the last
    		// view message stay as they were.
    		ErrorHandler.showConnectionProblemToast = false;
    		// internet disconnected
    		Presenter.getInst().sendViewMessage(Constants.CONNECTIVITY_CHANGE_OFF);
    	}
    }
}
