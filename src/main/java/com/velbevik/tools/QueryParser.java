package com.velbevik.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Scanner;

/**
 * Splits an application/x-www-form-urlencoded query into name/value pairs.
 */
public final class QueryParser {
    /**
     * NameValuePair to hold a parameter name and value
     *
     */
    public final static class NameValuePair {
        private String name;
        private String value;

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public final String getName() {
            return name;
        }

        public final String getValue() {
            return value;
        }
    }

    /** The default encoding */
    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    /**
     * Parse a URI query string with the specified encoding.
     * Add the parsed parameter to the list parameters.
     *
     * @param parameters   list of parameters
     * @param scanner     scanner over the query string
     * @param encoding    encoding
     */
    public static void parseQuery(final List<NameValuePair> parameters, final Scanner scanner, final String encoding) {
        // Permanently changes the caller's scanner delimiter to "&".
        scanner.useDelimiter("&");
        String name = null;
        String value = null;
        while (scanner.hasNext()) {
            // split drops trailing empty strings, so "a=" gives length 1 and a null value, same as
            // "a"; "a=b=c" gives 3 and is rejected.
            final String[] nameValue = scanner.next().split("=");
            // Length 0 only arises for "=" alone; an empty token between "&&" yields [""] and adds
            // an empty name.
            if (nameValue.length == 0 || nameValue.length > 2)
                throw new IllegalArgumentException("bad parameter");

            name = decode(nameValue[0], encoding);
            value = null;
            if (nameValue.length == 2)
                value = decode(nameValue[1], encoding);
            // Duplicate names are kept as separate entries in input order.
            parameters.add(new NameValuePair(name, value));
        }
    }

    /**
     * Decode the string with the given encoding
     *
     * @param content    string to decode
     * @param charsetName    encoding to use
     * @return the decoded string
     */
    private static String decode(final String content, final String charsetName) {
        // A null encoding falls back to ISO-8859-1.
        String charset = DEFAULT_CHARSET;
        if (charsetName != null)
            charset = charsetName;
        try {
            return URLDecoder.decode(content, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes an unchecked exception, so the list may already hold
            // earlier pairs when it is thrown.
            throw new IllegalArgumentException(e);
        }
    }
}
