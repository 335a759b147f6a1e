// Stand-in for xUtils' HttpRequest (xUtils is served by no registry here): the methods the app sends.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
