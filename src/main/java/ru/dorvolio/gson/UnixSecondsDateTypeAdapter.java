/*
 * A Gson adapter that turns a Date into a JSON number of epoch seconds and back, keeping JSON null
 * as a null Date.
 */
package ru.dorvolio.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Reads and writes a Date as whole seconds since the Unix epoch: 86400 is 1970-01-02 00:00 UTC.
 */
public class UnixSecondsDateTypeAdapter extends TypeAdapter<Date> {

	@Override
	public void write(JsonWriter out, Date value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			// Integer division drops the milliseconds: 1500 ms is written as 1.
			out.value(value.getTime() / 1000);
		}
	}

	@Override
	public Date read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		// The seconds are scaled back to milliseconds, so a date written and read again loses its
		// sub-second part.
		return new Date(in.nextLong() * 1000);
	}
}
