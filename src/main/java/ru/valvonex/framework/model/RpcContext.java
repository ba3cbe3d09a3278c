package ru.valvonex.framework.model;

import ru.valvonex.framework.model.value.User;

/**
 * The context of a content request: who asks, from which device, with which products.
 */
public class RpcContext extends GrandValue {
    @Value
    public int contentId;
    @Value
    public String session;
    @Value
    public String uid;
    @Value
    public String products;

    public static final BaseCreator<RpcContext> CREATOR = getCreator(RpcContext.class);

    public RpcContext() {
    }

    public RpcContext(int contentId, User user, String uid) {
        this.contentId = contentId;
        this.session = user != null ? user.session : null;
        this.uid = uid;
    }
}
