package ru.valvonex.client.media.base;

import android.os.Parcelable;

import ru.valvonex.framework.model.RpcAvdContext;
import ru.valvonex.framework.model.RpcContext;

/**
 * Makes the context of an ad request; the zone is the ad block type (1 preroll, 2 pauseroll,
 * 3 midroll, 4 and 5 postroll).
 */
public interface RpcAvdContextFactory extends Parcelable {
    RpcAvdContext create(RpcContext rpcContext, int zone);
}
