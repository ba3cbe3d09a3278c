package ru.valvonex.framework.model;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.Set;
import java.util.TreeSet;

import ru.valvonex.framework.model.value.Avd;
import ru.valvonex.framework.utils.PaidUtils;

/**
 * Makes the context of a content request and of an ad request.
 */
public class BaseRpcContextCreator {

    public static RpcContext create(int contentId) {
        return new RpcContext(contentId, UserController.getInstance().getCurrentUser(),
                PaidUtils.getDeviceId(Presenter.getInst().getApplicationContext()));
    }

    /**
     * The ad context: the content's context, the zone and the campaigns shown in the last day,
     * for the server's frequency caps.
     */
    public static RpcAvdContext create(RpcContext rpcContext, int zone, IAdvDatabase database) {
        RpcAvdContext context = new RpcAvdContext();
        context.rpcContext = rpcContext;
        context.zone = zone;
        Set<String> shown = new TreeSet<String>(database.getPrevious(Avd.COLUMN_CAMPAIGN_ID).day.keySet());
        context.shownCampaigns = shown.toArray(new String[shown.size()]);
        return context;
    }
}
