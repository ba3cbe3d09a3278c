/*
 * Groups a list of MusicProduct entries, which carries a @Value mark, with a FvodOptions object
 * that has none.
 */
package ru.valvonex.music.model.value;

import java.util.List;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class FvodData extends GrandValue {
	
	@Value
	public List<MusicProduct> products;
	
	public FvodOptions fvodOptions;
}
