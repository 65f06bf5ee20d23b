/*
 * Points the event-keyed provider base at the http_retry table and its oid column, under its own
 * authority.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    /**
     * Hands the base builder this authority, the event oid and the httpRetry segment.
     */
    public static Uri.Builder getUri(@NonNull final String eventOid) {
        return getUri("com.pelnenix.appRD98XpLpOo" + ".httpretry.provider", eventOid, "httpRetry");
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }
}
