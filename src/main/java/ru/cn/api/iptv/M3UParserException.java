package ru.cn.api.iptv;

/** A playlist line that is not valid M3U; line counts from 0. */
public class M3UParserException extends Exception {
    public final int line;

    public M3UParserException(int line, String message) {
        super("Line " + (line + 1) + ": " + message);
        this.line = line;
    }
}
