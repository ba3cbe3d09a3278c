package ru.valvonex.client.media.base;

import ru.valvonex.framework.model.RpcContext;
import ru.valvonex.framework.model.value.VideoFull;

/**
 * What the model gives the player for one content: the item, its request context and its files.
 */
public class VideoOutputData<T> {
    public T info;
    public RpcContext context;
    public VideoFull videoFull;
}
