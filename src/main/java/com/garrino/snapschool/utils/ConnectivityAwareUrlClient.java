/*
 * Wraps Retrofit's OkHttp-backed client so that every request first checks for a connected network
 * and is then rewritten before it is sent. When the device is offline, it notifies DataProvider
 * and throws an IOException with a localized message instead of making the call. When online, the
 * request is rebuilt: authenticated users get an access-token header, and anonymous users get a
 * locale query parameter unless needLocale is false. In both cases a preferred-languages header is
 * added for six device languages.
 */
package com.garrino.snapschool.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.garrino.snapschool.R;
import com.garrino.snapschool.SnapschoolApplication;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

public class ConnectivityAwareUrlClient implements Client {

    private final ConnectivityManager connectivityManager;
    /**
     * Delegate that performs the real HTTP call once the request has been rewritten; it is built
     * with 30-second connect, read and write timeouts.
     */
    OkClient wrapped;


    private static final String LOCALE = "locale";
    private static final String PREFERED_LANGUAGE = "preferred-languages";
    private static final String ACCESSTOKEN = "accessToken";

    /**
     * Only consulted for unauthenticated users; when false, no locale query parameter is appended.
     */
    private boolean needLocale = true;

    public ConnectivityAwareUrlClient(){
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);

        wrapped = new OkClient(client);

        // Taken from the application singleton, so the application instance must already exist
        // when this client is constructed.
        connectivityManager = (ConnectivityManager) SnapschoolApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    public ConnectivityAwareUrlClient(boolean needLocale){
        // this() runs first so the OkClient and ConnectivityManager are in place before the
        // default of needLocale is overridden.
        this();
        this.needLocale = needLocale;
    }

    @Override
    public Response execute(Request request) throws IOException {
        // getActiveNetworkInfo returns null when there is no active network, so it is checked
        // before isConnected.
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
            request = enhanceRequest(request);

            return wrapped.execute(request);
        } else {
            DataProvider.onNoConnectionDetected();
            throw new IOException(SnapschoolApplication.getInstance().getString(R.string.noInternet));
        }
    }

    /**
     * Add a header param with the access_token (if there is one), otherwise a locale query param,
     * and a preferred-languages header for supported languages
     */
    private Request enhanceRequest(Request request) {

        // A URL that already contains the substring "locale" anywhere is returned untouched, so it
        // gets no token or language header either.
        if (!request.getUrl().contains(LOCALE)) {
            List<Header> headers = request.getHeaders();
            String url = request.getUrl();

            ArrayList<Header> newHeaders;

            // A new list is always built, because the original may be null and the rebuilt Request
            // needs its own header list.
            if (headers == null || headers.size() == 0) {
                newHeaders = new ArrayList<>();
            } else {
                newHeaders = new ArrayList<>(headers);
            }

            // The token header and the locale parameter are exclusive: an authenticated user never
            // gets the locale.
            if (PreferenceHelper.userIsAuthenticated()) {
                newHeaders.add(new Header(ACCESSTOKEN, PreferenceHelper.getAccessToken()));
            } else if (needLocale) {

                // For example, ".../items" becomes ".../items?locale=fr_FR", and
                // ".../items?page=2" becomes ".../items?page=2&locale=fr_FR".
                if (url.contains("?")) {
                    url += "&";
                } else {
                    url += "?";
                }

                String userCountry = PreferenceHelper.getUserCountry();
                if (TextUtils.isEmpty(userCountry)) {
                    userCountry = Locale.getDefault().toString();
                }

                url += LOCALE + "=" + userCountry;
            }

            String language = Locale.getDefault().getLanguage();

            // The header value is a JSON-style array such as ["fr"]; any other device language
            // sends no header.
            if (language.equals("fr") || language.equals("en") || language.equals("es") || language.equals("it") || language.equals("de") || language.equals("pt")) {
                newHeaders.add(new Header(PREFERED_LANGUAGE, "[\"" + language + "\"]"));
            }

            request = new Request(request.getMethod(), url, newHeaders, request.getBody());

        }
        return request;
    }
}
