// Stand-in for xUtils' HttpUtils (xUtils is served by no registry here): sends the request with OkHttp
// off the caller's thread, and calls back on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {

	private static final OkHttpClient client = new OkHttpClient();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns nothing in this stub, unlike xUtils, whose send returns a handler that can cancel
	 * the request. Also, only onSuccess or onFailure is ever called here, never the onStart or
	 * onLoading progress calls of xUtils' RequestCallBack.
	 */
	public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<T> callBack) {
		HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
		for (Map.Entry<String, String> p : params.queryParams.entrySet()) {
			httpUrl.addQueryParameter(p.getKey(), p.getValue());
		}
		Request.Builder request = new Request.Builder().url(httpUrl.build());
		if (method == HttpRequest.HttpMethod.POST) {
			MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
			for (Map.Entry<String, File> p : params.fileParams.entrySet()) {
				File file = p.getValue();
				String type = URLConnection.guessContentTypeFromName(file.getName());
				body.addFormDataPart(p.getKey(), file.getName(), RequestBody.create(
						MediaType.parse(type == null ? "application/octet-stream" : type), file));
			}
			request.post(params.fileParams.isEmpty() ? RequestBody.create(null, new byte[0]) : body.build());
		}
		client.newCall(request.build()).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				fail(callBack, new HttpException(e.getMessage(), e));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String text = response.body().string();
				if (!response.isSuccessful()) {
					fail(callBack, new HttpException(response.code() + " " + response.message(), null));
					return;
				}
				mainHandler.post(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						callBack.onSuccess(new ResponseInfo<T>((T) text));
					}
				});
			}
		});
	}

	private void fail(final RequestCallBack<?> callBack, final HttpException error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, error.getMessage());
			}
		});
	}
}
