/*
 * Purchasable product entry filled from the keys below: a product identifier, a subscription id, a
 * title and a float price.
 */
package ru.valvonex.music.model.value;

import android.os.Parcelable;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class MusicProduct extends GrandValue  {
	
	@Value(key = PRODUCT_ID)
	public String product_google_id;
	
	@Value(key = SUBSCRIPTION_ID)
	public String subscription_id;
	
	@Value(key = TITLE)
	public String title;
	
	@Value(key = PRODUCT_PRICE)
	public float product_price;
	
	public static final Parcelable.Creator<MusicProduct> CREATOR = getCreator(MusicProduct.class);
	
	/**
	 * PRODUCT_LIST is bound to no field here, while each of the other four keys fills one field.
	 */
	public static final String PRODUCT_LIST = "product_list";
	public static final String TITLE = "title";
	public static final String PRODUCT_ID = "product_identifier";
	public static final String SUBSCRIPTION_ID = "subscription_id";
	public static final String PRODUCT_PRICE = "product_price";

}
