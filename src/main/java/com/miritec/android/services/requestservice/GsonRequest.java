/*
 * Volley request that reads a JSON reply into an instance of clazz with ApiClient's shared Gson.
 * The constructor sets caching and the retry policy. On Volley's network side,
 * parseNetworkResponse decodes and parses the body. A decode or parse failure goes to the error
 * listener as a ParseError, and a parsed value reaches listener through deliverResponse.
 */
package com.miritec.android.services.requestservice;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;
import com.miritec.android.network.api.client.ApiClient;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request whose JSON reply is read into a T with the app's Gson.
 */
public class GsonRequest<T> extends Request<T> {
	private final Class<T> clazz;
	private final Map<String, String> headers;
	private final Response.Listener<T> listener;

	public GsonRequest(Context context, int method, String url, boolean shouldCache, Class<T> clazz,
			Map<String, String> headers, RetryPolicy retryPolicy, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.clazz = clazz;
		this.headers = headers;
		this.listener = listener;
		setShouldCache(shouldCache);
		setRetryPolicy(retryPolicy);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// With null headers, Volley's default headers are sent.
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header and falls back to UTF-8. For example,
			// "application/json; charset=ISO-8859-1" decodes as Latin-1.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// The cache entry is built from the reply's headers and is used only when shouldCache
			// was true.
			return Response.success(ApiClient.getInstance().fromJson(json, clazz),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException | JsonParseException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}
}
