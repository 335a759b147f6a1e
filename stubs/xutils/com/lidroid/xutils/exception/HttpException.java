// Stand-in for xUtils' HttpException (xUtils is served by no registry here): a failed request.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
