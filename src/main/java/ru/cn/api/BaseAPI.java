package ru.cn.api;

import com.google.gson.JsonElement;

import java.util.Locale;

/**
 * What the API clients share: the parse failure, and how their replies name enum constants
 * (the constant's name in lower case, e.g. "square_solid" for SQUARE_SOLID).
 */
public class BaseAPI {

	public static class ParseException extends Exception {
		public ParseException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * The constant of type whose lower-case name the JSON string holds, or null when it names
	 * none (a value newer than this app) or is not a string.
	 */
	public static <E extends Enum<E>> E enumByName(Class<E> type, JsonElement json) {
		if (json == null || !json.isJsonPrimitive()) {
			return null;
		}
		String name = json.getAsString().toUpperCase(Locale.ROOT);
		for (E constant : type.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}
}
