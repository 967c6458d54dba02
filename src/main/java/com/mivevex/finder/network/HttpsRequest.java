/*
 * Sends a POST over mutually authenticated TLS and returns the response text. sendHttpsPost asks
 * getSslContext for a context, which calls initKeyStoreFile to load a PKCS12 client key store and
 * a BKS trust store from the app assets into static fields. The context is then built from those
 * stores and attached to the connection before post writes the body and reads the reply. The
 * static stores are loaded lazily and reused for the rest of the process, while the SSLContext
 * itself is rebuilt on every request.
 */
package com.mivevex.finder.network;

import android.content.Context;

import com.mivevex.finder.util.TrackLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpsRequest {
    private static final String LOG_TAG = "HttpsRequest";

    /**
     * Set by initKeyStoreFile and kept for the life of the process, so every instance builds its
     * SSLContext from the same loaded stores.
     */
    private static KeyStore mKeyStore;
    private static KeyStore mTrustStore;

    private static final String KEY_STORE_TYPE_P12 = "PKCS12";
    private static final String KEY_STORE_TYPE_BKS = "bks";
    private static final String KEY_STORE_CLIENT_PATH = "client.p12";
    private static final String KEY_STORE_TRUST_PATH = "client.truststore";

    /**
     * Returns true at once when both stores are already set, so the asset files are read only on
     * the first call or after a field is null. It returns false after logging when creating a
     * store instance or opening either asset throws.
     */
    private static boolean initKeyStoreFile(Context ctx) {
        InputStream ksIn = null;
        InputStream tsIn = null;
        if (null == mKeyStore || null == mTrustStore) {
            try {
                mKeyStore = KeyStore.getInstance(KEY_STORE_TYPE_P12);
                mTrustStore = KeyStore.getInstance(KEY_STORE_TYPE_BKS);

                ksIn = ctx.getResources().getAssets().open(KEY_STORE_CLIENT_PATH);
                tsIn = ctx.getResources().getAssets().open(KEY_STORE_TRUST_PATH);
                try {
                    // each stored value is shifted by its index to form the store password
                    Byte pwdCode[] = {'P','A','S','S','W','O','R','D','_','X'};
                    char[] pwd = new char[pwdCode.length];
                    int n = 0;
                    // Each entry is widened to char and offset by its position: entry 0 is
                    // unchanged, entry 1 gets plus one, and so on.
                    for (Byte b : pwdCode) {
                        pwd[n] = (char)(b.byteValue() + n);
                        ++n;
                    }
                    mKeyStore.load(ksIn, pwd);
                    mTrustStore.load(tsIn, pwd);

                    return true;
                } catch(Exception exp) {
                    exp.printStackTrace();
                }
            } catch(Exception exp) {
                TrackLog.e(LOG_TAG, exp.getMessage());
                return false;
            } finally {
                // Each stream is closed in its own try, so an exception from the first, or a
                // stream that was never opened, does not stop the second from closing.
                try {
                    ksIn.close();
                } catch(Exception exp) {}

                try {
                    tsIn.close();
                } catch(Exception exp) {}
            }
        }

        return true;
    }

    /**
     * Builds a fresh SSLContext on each call, but only the first call pays for reading the assets.
     * It returns null when the stores cannot be prepared or any factory step throws, and
     * sendHttpsPost treats null as having no result.
     */
    private static SSLContext getSslContext(Context ctx) {
        long mark_tick = System.currentTimeMillis();
        if(!HttpsRequest.initKeyStoreFile(ctx)) {
            return null;
        }
        try {
            long cmp_load_tick = System.currentTimeMillis();
            SSLContext sslCtx = SSLContext.getInstance("TLS");
            // Initialised with the bundled trust store, so the server chain must lead to a
            // certificate in that store rather than to the platform's default roots.
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmFactory.init(mTrustStore);
            KeyManagerFactory kmFactory = KeyManagerFactory.getInstance("X509");
            // The key password uses the same index shift as in initKeyStoreFile, but it comes from
            // its own shorter table.
            Byte pwdCode[] = {'P','A','S','S','W','O','R','D'};
            char[] pwd = new char[pwdCode.length];
            int n = 0;
            for (Byte b : pwdCode) {
                pwd[n] = (char)(b.byteValue() + n);
                ++n;
            }
            kmFactory.init(mKeyStore, pwd);
            // A null SecureRandom lets the platform supply its default source.
            sslCtx.init(kmFactory.getKeyManagers(), tmFactory.getTrustManagers(), null);
            // Logs at error level the milliseconds spent preparing the stores and the milliseconds
            // spent initialising the factories and the context.
            TrackLog.e(LOG_TAG, "Static network time, loadfile:" + (cmp_load_tick - mark_tick) +", init socket:" + (System.currentTimeMillis() - cmp_load_tick));
            return sslCtx;
        } catch (Exception exp) {
            TrackLog.e(LOG_TAG, exp.getMessage());
            return null;
        }
    }

    // Checks the host name as the platform does; the peer certificate is checked against the bundled trust store.
    private class CerHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            return  HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Returns an empty builder without contacting the server when no SSLContext can be built.
     * Otherwise the connection uses the context's socket factory, so the client certificate is
     * offered and the server is checked against the bundled trust store. Errors from URL parsing,
     * connecting or post are thrown to the caller.
     */
    public StringBuilder sendHttpsPost(Context ctx, String strReqURL, String strReq, int nReqTimeout) throws Exception {
        StringBuilder sb = new StringBuilder();
        SSLContext sslCtx = getSslContext(ctx);
        //if no cert,just return no result.
        if (null == sslCtx) {
            return sb;
        }
        URL url = new URL(strReqURL);
        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
        https.setHostnameVerifier(new CerHostnameVerifier());
        SSLSocketFactory sslSocketFactory = sslCtx.getSocketFactory();
        https.setSSLSocketFactory(sslSocketFactory);
        return post(https, strReq, nReqTimeout);
    }

    // Writes the request on the opened connection and reads the whole answer; HttpRequest uses it too.
    static StringBuilder post(HttpURLConnection connection, String strReq, int nReqTimeout) throws Exception {
        StringBuilder sb = new StringBuilder();
        connection.setUseCaches(false);
        connection.setRequestProperty("accept", "*/*");
        connection.setRequestProperty("connection", "Keep-Alive");
        String strUserAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)";
        connection.setRequestProperty("user-agent",strUserAgent);
        // Both timeouts take the same value in milliseconds, and zero means no limit, as
        // HttpURLConnection defines it.
        connection.setConnectTimeout(nReqTimeout);
        connection.setReadTimeout(nReqTimeout);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // The body is written with the platform default charset.
        PrintWriter out = new PrintWriter( connection.getOutputStream());
        out.print(strReq);
        out.flush();
        // getInputStream throws for an HTTP error status, so only successful bodies reach the
        // builder.
        BufferedReader in=new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line = null;
        while((line = in.readLine()) != null) {
            // Every line, including the last, gets CRLF appended, so a one-line answer "ok" comes
            // back as "ok\r\n".
            sb.append(line).append("\r\n");
        }
        out.close();
        in.close();
        return sb;
    }
}
