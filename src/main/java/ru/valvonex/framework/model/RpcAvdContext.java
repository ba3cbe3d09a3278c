package ru.valvonex.framework.model;

/**
 * What an ad request sends besides the content: the content's context, the ad zone and the ads
 * already shown.
 */
public class RpcAvdContext {
    public RpcContext rpcContext;
    public int zone;
    public String[] shownCampaigns;
}
