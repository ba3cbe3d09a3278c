/*
 * Value holding a list of genre ids and a from/to year pair, each declared as a @Value field.
 */
package ru.valvonex.music.model.value;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class WizardChannelParams extends GrandValue {

    @Value
    public long[] genreIds;
    @Value
    public int yearFrom;
    @Value
    public int yearTo;

    public WizardChannelParams() {
    }

}
