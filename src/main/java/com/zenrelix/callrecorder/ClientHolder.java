/*
 * Builds one shared Dropbox client on first use and rewrites the address of every request it
 * sends. init creates the client once, with an OkHttp requestor whose interceptor route swaps
 * scheme, host and port for those in AppPreferences. getClient throws until init has run, and
 * later init calls are ignored even when they pass a different session.
 */
package com.zenrelix.callrecorder;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

public class ClientHolder {
    private static DbxClientV2 client;

    public static DbxClientV2 getClient() {
        if(client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void init(String session) {
        if(client == null) {
            DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("ID");
            builder.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClientBuilder().addInterceptor(ClientHolder::route).build()));
            DbxRequestConfig config =  builder.build();
            client = new DbxClientV2(config,session);
        }
    }

    /** Sends each call to the Dropbox server address of the settings (by default Dropbox's own hosts). */
    private static Response route(Interceptor.Chain chain) throws IOException {
        HttpUrl url = chain.request().url();
        AppPreferences prefs = AppPreferences.getInstance();
        // Hosts starting with "content." use the content URL and all other hosts the API URL; path
        // and query are kept, so only the server changes.
        HttpUrl to = HttpUrl.get(url.host().startsWith("content.") ? prefs.getDropboxContentUrl() : prefs.getDropboxApiUrl());
        url = url.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }
}
