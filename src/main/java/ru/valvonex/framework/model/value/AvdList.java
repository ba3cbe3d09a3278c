package ru.valvonex.framework.model.value;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

/**
 * One ad break: its type (preroll, midroll, pauseroll, postroll) and its ads.
 */
public class AvdList extends GrandValue {

    @Value(key = "type")
    public String type;

    @Value(key = "avds")
    public Avd[] avds;
}
