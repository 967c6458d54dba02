/*
 * Opens a connection for the given URL and returns whatever HttpsRequest.post gives for it,
 * together with the request body and timeout.
 */
package com.mivevex.finder.network;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

    public StringBuilder sendHttpPost(Context ctx, String strReqURL, String strReq, int nReqTimeout) throws Exception {
        URL url = new URL(strReqURL);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        return HttpsRequest.post(http, strReq, nReqTimeout);
    }
}
