/*
 * RequestBuilder whose common-parameter callback adds app_version and subsite, both read from
 * Constants each time the callback runs. isPost goes to the superclass unchanged.
 */
package ru.valvonex.music.model;

import ru.valvonex.framework.model.RequestBuilder;
import ru.valvonex.music.utils.Constants;

public class CommonRequestBuilder extends RequestBuilder {
    public CommonRequestBuilder(final boolean isPost) {
        super(isPost, new RequestBuilder.IRequestable() {
            @Override
            public void addCommon(final RequestBuilder builder) {
                builder.putParametr("app_version", Constants.getAppVersion());
                builder.putParametr("subsite", Constants.getSubsite());
            }
        });
    }
}
