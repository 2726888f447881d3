/*
 * Sends every request through one path: get, post, put and delete build a query string or form
 * body with encode, and send opens an HttpURLConnection on the rewritten URL, adds the singleton's
 * headers, writes any form and turns status, message and body into an ApiResponse. The single
 * instance holds the Gson and the application context, which getHeaders needs to find the access
 * token and which send stores through getInstance(context) before each request. Connection and
 * parse failures reach the caller as IOException or JSONException, while a status of 400 or above
 * does not throw.
 */
package com.miritec.android.network.api.client;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miritec.android.data.UserManager;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.json.BooleanTypeAdapter;
import com.miritec.android.json.MapLocationTypeAdapter;
import com.miritec.android.json.RelationGroupTypeAdapter;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.json.annotations.JsonField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The app's client of its server: form-encoded requests over HTTP with the signed-in user's
 * token, answers read into ApiResponse, and the app's one Gson for its models.
 * <p>
 * The system property miritec.api.url (e.g. http://127.0.0.1:40123), when set, replaces the
 * scheme and host of every request URL.
 */
public class ApiClient {
    /**
     * Read again on every rewriteUrl call, so setting or clearing the property takes effect from
     * the next request.
     */
    public static final String API_URL_PROPERTY = "miritec.api.url";
    /**
     * Serves as both the connect and the read timeout in send and as the initial timeout of the
     * Volley retry policy.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final int MAX_RETRIES = 1;

    private static final ApiClient sInstance = new ApiClient();

    private final Gson mGson;
    /**
     * Null until getInstance(Context) is given a non-null context; until then getHeaders adds no
     * Authorization header.
     */
    private Context mContext;

    private ApiClient() {
        mGson = new GsonBuilder()
                .registerTypeAdapter(boolean.class, new BooleanTypeAdapter())
                .registerTypeAdapter(MapLocation.class, new MapLocationTypeAdapter())
                .registerTypeAdapter(FamilyMember.RelationGroup.class, new RelationGroupTypeAdapter())
                .setFieldNamingStrategy(new FieldNamingStrategy() {
                    @Override
                    public String translateName(Field f) {
                        // A field annotated JsonField("first_name") is read and written under
                        // first_name; a field without the annotation keeps its Java name.
                        JsonField name = f.getAnnotation(JsonField.class);
                        return name != null ? name.value() : f.getName();
                    }
                })
                .create();
    }

    public static ApiClient getInstance() {
        return sInstance;
    }

    public static ApiClient getInstance(Context context) {
        if (context != null) {
            // The application context is kept so the long-lived singleton holds no activity; each
            // later non-null context replaces it.
            sInstance.mContext = context.getApplicationContext();
        }
        return sInstance;
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return mGson.fromJson(json, classOfT);
    }

    public String toJson(Object src) {
        return mGson.toJson(src);
    }

    /**
     * The headers of every request: JSON wanted, and the user's token once signed in.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        // The token is looked up on each call, so signing in or out affects the very next request.
        String token = mContext == null ? null : UserManager.getInstance(mContext).getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    public static RetryPolicy getRetryPolicy() {
        return new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * The URL with its scheme and host replaced by miritec.api.url when that is set.
     */
    public static String rewriteUrl(String url) {
        String base = System.getProperty(API_URL_PROPERTY);
        int scheme = url.indexOf("://");
        // A null or empty property, or a URL without "://", leaves the URL unchanged.
        if (TextUtils.isEmpty(base) || scheme < 0) {
            return url;
        }
        int path = url.indexOf('/', scheme + 3);
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (path < 0 ? "" : url.substring(path));
    }

    public static ApiResponse get(Context context, String url) throws IOException, JSONException {
        return get(context, url, null);
    }

    public static ApiResponse get(Context context, String url, Map<String, String> params)
            throws IOException, JSONException {
        String query = encode(params);
        // Parameters {a=1} turn /alerts into /alerts?a=1 and /alerts?x=2 into /alerts?x=2&a=1;
        // with no encoded parameters the URL is sent as it is.
        return send(context, "GET", query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null);
    }

    public static ApiResponse post(Context context, String url, Map<String, ?> params)
            throws IOException, JSONException {
        // encode never returns null, so POST and PUT always write a body, zero bytes long when the
        // map is null or every entry is skipped.
        return send(context, "POST", url, encode(params));
    }

    public static ApiResponse put(Context context, String url, Map<String, ?> params)
            throws IOException, JSONException {
        return send(context, "PUT", url, encode(params));
    }

    public static ApiResponse delete(Context context, String url) throws IOException, JSONException {
        return send(context, "DELETE", url, null);
    }

    /** Creates a new record: a POST. */
    public static ApiResponse create(Context context, String url, Map<String, String> params)
            throws IOException, JSONException {
        return post(context, url, params);
    }

    /** Changes an existing record: a PUT. */
    public static ApiResponse update(Context context, String url, Map<String, String> params)
            throws IOException, JSONException {
        return put(context, url, params);
    }

    /**
     * Form-encodes the parameters; entries with a null value are left out.
     */
    private static String encode(Map<String, ?> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // An entry with a null key or value is skipped without a separator, so {a=1,
                // b=null} encodes to a=1.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Values go through String.valueOf, and URLEncoder turns a space into + and & into
                // %26, so "A & B" becomes A+%26+B.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static ApiResponse send(Context context, String method, String url, String form)
            throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(rewriteUrl(url)).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // getInstance(context) stores this request's application context first, so the headers
            // carry the current user's token.
            for (Map.Entry<String, String> header : getInstance(context).getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (form != null) {
                // Fixed-length streaming needs the byte count, which for UTF-8 text can exceed the
                // character count.
                byte[] bytes = form.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = conn.getResponseCode();
            // For a status of 400 or more the body comes from the error stream, which can be null;
            // read then returns an empty string and the response keeps the HTTP reason as its
            // message.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new ApiResponse(code, conn.getResponseMessage(), read(in));
        } finally {
            // The connection is released only after read has consumed the whole body, and also
            // when writing, reading or parsing throws.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
