/*
 * Builds the request URL for a server-to-server tracking pixel. convertParams gathers device
 * identifiers, fixed sync values, account values and the user agent into a map that keeps
 * insertion order. trackingUrl turns each entry into key:value with the value percent-encoded,
 * joins the pairs with dots, and places that string in the c query parameter of a fixed HTTPS
 * endpoint. encodedValue escapes every character except letters, digits and dots, so any colon in
 * a value is escaped while the separators stay literal.
 */
package ru.cn.domain.statistics;

import android.net.Uri;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

class AmberDataPixel {
    /**
     * Upper-case hex digits, indexed by the high and low nibble of each encoded byte.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    static Map<String, String> convertParams(String accountId, String accountName, String dvid,
                                             String adid, String ipv4, String userAgent) {
        // LinkedHashMap keeps insertion order, so the pairs reach the URL in the order they are
        // put here.
        Map<String, String> params = new LinkedHashMap<>();
        // The three device identifiers are left out when null; the keys below are put even when
        // their values are null.
        if (dvid != null) {
            params.put("dvid", dvid);
        }

        if (adid != null) {
            params.put("adid", adid);
        }

        if (ipv4 != null) {
            params.put("ipv4", ipv4);
        }

        params.put("sync", "up");
        params.put("ss:634.up634", accountId);
        params.put("ss:635.up635", accountName);
        params.put("ss:636.up636", accountName);

        params.put("ua", userAgent);
        return params;
    }

    // Percent-encodes every run of characters outside [A-Za-z0-9.] as UTF-8 bytes.
    private static String encodedValue(String str) {
        if (str == null) {
            return null;
        }

        // Stays null until a character needs escaping, so an input made only of allowed characters
        // is returned as the same instance.
        StringBuilder builder = null;
        int length = str.length();
        int i = 0;
        while (i < length) {
            int j = i;

            for (; j < length; j++) {
                char c = str.charAt(j);

                if (!isAllowed(c, null)) {
                    break;
                }
            }

            if (j == length) {
                // At i == 0 nothing has been escaped yet, so the input is returned as is;
                // otherwise builder was created on an earlier pass.
                return i == 0 ? str : builder.append(str, i, length).toString();
            } else {
                if (builder == null) {
                    builder = new StringBuilder();
                }

                if (j > i) {
                    builder.append(str, i, j);
                }

                // str.charAt(j) is already known to be disallowed, so the scan for the end of the
                // disallowed run starts one past it.
                i = j + 1;
                for (; i < length; ++i) {
                    char c = str.charAt(i);

                    if (isAllowed(c, null)) {
                        break;
                    }
                }

                try {
                    // Encoding the whole run at once keeps a surrogate pair together as one UTF-8
                    // sequence: "a b" gives "a%20b", "é" gives "%C3%A9". Masking before the shift
                    // avoids sign extension: byte 0xC3 is -61, & 0xf0 gives 0xC0, >> 4 gives 12,
                    // which is 'C'.
                    for (byte b : str.substring(j, i).getBytes("UTF-8")) {
                        builder.append('%');
                        builder.append(HEX_DIGITS[(b & 0xf0) >> 4]);
                        builder.append(HEX_DIGITS[b & 0xf]);
                    }
                } catch (UnsupportedEncodingException e) {
                    // Java platforms always support UTF-8, so this is not expected to run.
                    throw new AssertionError(e);
                }
            }
        }

        // Reached when the input ends in a disallowed run, or is empty, in which case builder is
        // null and str is returned.
        return builder != null ? builder.toString() : str;
    }

    /**
     * Every call in this class passes null for extra.
     */
    private static boolean isAllowed(char c, String extra) {
        return 'A' <= c && c <= 'Z'
                || 'a' <= c && c <= 'z'
                || '0' <= c && c <= '9'
                || c == '.'
                || (extra != null && extra.indexOf(c) != -1);
    }


    static String trackingUrl(Map<String, String> params) {
        String data = Stream.of(params)
                .map(x -> Stream.of(x.getKey(), encodedValue(x.getValue())).collect(Collectors.joining(":")))
                .collect(Collectors.joining("."));

        // Uri.Builder percent-encodes the query value again, so each % from encodedValue is sent
        // as %25.
        return Uri.parse("https://dmg.digitaltarget.ru/1/6341/i/i").buildUpon()
                .appendQueryParameter("q", "s2s")
                .appendQueryParameter("c", data)
                .build()
                .toString();
    }
}
