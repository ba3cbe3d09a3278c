/*
 * Fetches from the server, through BaseRequester, the FVOD options of a user and the list of
 * products on sale, and turns the JSON into value objects with GrandValue.createFromJson. The
 * no-argument requestFvodOptions looks the user up by the device id from the application context,
 * then hands over to the variant that takes a User.
 */
package ru.valvonex.music.billing;

import com.hippoapp.asyncmvp.core.Presenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.BaseUserUtils;
import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.RequestBuilder;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.PaidUtils;
import ru.valvonex.music.model.CommonRequestBuilder;
import ru.valvonex.music.model.value.FvodOptions;
import ru.valvonex.music.model.value.MusicProduct;

/**
 * The subscription (FVOD) of a user and the products that sell it, from the server.
 */
public class RequesterBilling {

    public static final String URL_FVOD = BaseRequester.BASE_API + "billing/fvod/";
    public static final String URL_PRODUCTS = BaseRequester.BASE_API + "billing/products/";

    /**
     * The subscription of the device user, or null when there is none.
     */
    public static FvodOptions requestFvodOptions() throws IOException, JSONException {
        User user = BaseUserUtils.getUser(PaidUtils.getDeviceId(Presenter.getInst().getApplicationContext()));
        return user != null ? requestFvodOptions(user) : null;
    }

    public static FvodOptions requestFvodOptions(User user) throws IOException, JSONException {
        RequestBuilder builder = new CommonRequestBuilder(false);
        // The user's session tells the server whose subscription to return.
        builder.putParametr("session", user.session);
        JSONObject object = BaseRequester.requestObject(URL_FVOD, builder);
        // A reply without the FvodOptions.TO key means there is no subscription, so null is
        // returned rather than an empty value.
        return object.has(FvodOptions.TO) ? GrandValue.createFromJson(object, FvodOptions.class) : null;
    }

    public static List<MusicProduct> requestMusicProducts() throws IOException, JSONException {
        JSONObject object = BaseRequester.requestObject(URL_PRODUCTS, new CommonRequestBuilder(false));
        // getJSONArray throws JSONException when the list key is missing, while an empty array
        // yields an empty list.
        JSONArray array = object.getJSONArray(MusicProduct.PRODUCT_LIST);
        List<MusicProduct> products = new ArrayList<MusicProduct>();
        for (int i = 0; i < array.length(); i++) {
            products.add(GrandValue.createFromJson(array.getJSONObject(i), MusicProduct.class));
        }
        return products;
    }
}
