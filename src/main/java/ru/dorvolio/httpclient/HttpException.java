package ru.dorvolio.httpclient;

/**
 * A request that the server answered with an unsuccessful HTTP status.
 */
public class HttpException extends RuntimeException {
	private final int code;

	public HttpException(int code, String message) {
		super("HTTP " + code + " " + message);
		this.code = code;
	}

	public int code() {
		return code;
	}
}
