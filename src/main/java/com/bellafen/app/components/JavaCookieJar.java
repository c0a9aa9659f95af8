/*
 * Stores and loads okhttp cookies through a java.net.CookieHandler, keyed by the request URI. A
 * response's cookies are handed over as Set-Cookie header strings. For a request, the handler's
 * Cookie and Cookie2 header values are parsed back into Cookie objects. Handler I/O failures are
 * swallowed: saving does nothing and loading returns no cookies.
 */
package com.bellafen.app.components;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.internal.Util;

import java.io.IOException;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Bridges a java.net.CookieHandler to okhttp's CookieJar.
 */
public final class JavaCookieJar implements CookieJar {
    private final CookieHandler cookieHandler;

    public JavaCookieJar(CookieHandler cookieHandler) {
        this.cookieHandler = cookieHandler;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Without a handler, the cookies are not stored.
        if(this.cookieHandler != null) {
            ArrayList cookieStrings = new ArrayList();
            Iterator cookieIterator = cookies.iterator();

            while(cookieIterator.hasNext()) {
                Cookie cookie = (Cookie)cookieIterator.next();
                cookieStrings.add(cookie.toString());
            }

            // A single Set-Cookie entry holds every cookie's header form, the shape
            // CookieHandler.put takes for response headers.
            Map multimap = Collections.singletonMap("Set-Cookie", cookieStrings);

            try {
                this.cookieHandler.put(url.uri(), multimap);
            } catch (IOException e) {
                ;
            }

        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        // The handler receives only the URI and an empty request-header map.
        Map headers = Collections.emptyMap();

        Map cookieHeaders;
        try {
            cookieHeaders = this.cookieHandler.get(url.uri(), headers);
        } catch (IOException e) {
            return Collections.emptyList();
        }

        ArrayList cookies = null;
        Iterator entryIterator = cookieHeaders.entrySet().iterator();

        // Walks the handler's entries and skips keys other than Cookie and Cookie2 (compared
        // case-insensitively; a null key is also skipped), as well as empty value lists. Every
        // remaining header value is parsed and appended. The result is an unmodifiable list, or an
        // empty list when nothing matched.
        while(true) {
            while(true) {
                while(true) {
                    Entry entry;
                    do {
                        do {
                            if(!entryIterator.hasNext()) {
                                List result = cookies != null?Collections.unmodifiableList(cookies):Collections.emptyList();
                                return result;
                            }

                            entry = (Entry)entryIterator.next();
                        } while(!"Cookie".equalsIgnoreCase((String)entry.getKey()) && !"Cookie2".equalsIgnoreCase((String)entry.getKey()));
                    } while(((List)entry.getValue()).isEmpty());

                    Iterator headerIterator = ((List)entry.getValue()).iterator();

                    while(headerIterator.hasNext()) {
                        String header = (String)headerIterator.next();
                        if(cookies == null) {
                            cookies = new ArrayList();
                        }

                        cookies.addAll(this.parseCookies(url, header));
                    }
                }
            }
        }
    }

    /**
     * Splits the header at ';' or ',' into trimmed name=value pairs. Names starting with '$' are
     * skipped, a pair without '=' gets an empty value, and one pair of surrounding double quotes
     * is removed. For example, a=1; b="x" yields a=1 and b=x, both with the request URL's host as
     * their domain.
     */
    private List<Cookie> parseCookies(HttpUrl url, String header) {
        ArrayList cookies = new ArrayList();
        int pos = 0;

        for(int limit = header.length(); pos < limit; ++pos) {
            int semicolon = Util.delimiterOffset(header, pos, limit, ";,");
            int equalsSign = Util.delimiterOffset(header, pos, semicolon, '=');
            String name = Util.trimSubstring(header, pos, equalsSign);
            if(!name.startsWith("$")) {
                String value = equalsSign < semicolon?Util.trimSubstring(header, equalsSign + 1, semicolon):"";
                if(value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }

                cookies.add((new Cookie.Builder()).name(name).value(value).domain(url.host()).build());
            }

            // Jump to the delimiter; the loop's ++pos then steps past it.
            pos = semicolon;
        }

        return cookies;
    }
}
