// Stand-in for xUtils' ResponseInfo (xUtils is served by no registry here): a response's body.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
