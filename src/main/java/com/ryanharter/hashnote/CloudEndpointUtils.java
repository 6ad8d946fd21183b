package com.ryanharter.hashnote;

import android.text.TextUtils;

import com.google.api.client.googleapis.services.AbstractGoogleClient;

/**
 * Points the endpoint clients at the endpoints server.
 */
public class CloudEndpointUtils {

    /**
     * System property naming the endpoints server's root URL, such as
     * "http://localhost:8080/_ah/api/". When it is unset the builder keeps its own root URL.
     */
    public static final String ROOT_URL_PROPERTY = "hashnote.rootUrl";

    private CloudEndpointUtils() {}

    public static <B extends AbstractGoogleClient.Builder> B updateBuilder(final B builder) {
        String rootUrl = System.getProperty(ROOT_URL_PROPERTY);
        if (!TextUtils.isEmpty(rootUrl)) {
            builder.setRootUrl(rootUrl);
        }
        return builder;
    }
}
