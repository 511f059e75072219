// Stand-in for xUtils 2's HttpException (the library is not served here):
// a failed request, with the HTTP status when there was one (0 otherwise).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int exceptionCode;

	public HttpException(String message) {
		this(message, null);
	}

	public HttpException(String message, Throwable cause) {
		super(message, cause);
		this.exceptionCode = 0;
	}

	public HttpException(int exceptionCode, String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
