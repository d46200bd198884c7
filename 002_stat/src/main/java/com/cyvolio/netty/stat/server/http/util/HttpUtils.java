/*
 * Provides URL query parsing and shared GMT date formatting for HTTP headers. main times 100000
 * parses of a sample URL and prints each result.
 */
package com.cyvolio.netty.stat.server.http.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpUtils {
    public static Map<String, String> splitUrlParameters(final String params) {
        // Everything after the first '?' is parsed. With no '?', indexOf gives -1, so the whole
        // string is used.
        final String url=params.substring(params.indexOf('?')+1);
        HashMap<String, String> map = new HashMap<String, String>();
        int start=0,end=url.indexOf('&',start);
        do{
            int eq = url.indexOf('=', start);
            // A pair is kept only when its '=' falls inside the current segment. For "a=1&b&c=3"
            // the result is a=1 and c=3, and a repeated key keeps its last value.
            if(eq>0 && (end<0 || eq<end)){
                map.put(url.substring(start, eq), 
                        end < 0 ? url.substring(eq+1) : url.substring(eq+1, end));
            }
            if(end<0)
                break;
            start=end+1;
            end=url.indexOf('&',start);
        }while(true);
        return map;
    }
    
    private static final SimpleDateFormat format;
    static {
        format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static void main(String[] args) {
        String url = "http://www.sina.com.cn/PV?a=bcd&bb=www.site.example&bb=www.site.example&hh=www.site.example&aa=www.site.example&cc=www.site.example&dd=www.site.example&ee=www.site.example&ff=www.site.example&gg=www.site.example";
        long time = System.currentTimeMillis();
        for (int i = 0; i < 100000; i++) {
            System.out.println(splitUrlParameters(url));
        }
        System.out.println("method1:" + (System.currentTimeMillis() - time));
    }
    
    /**
     * Synchronized because the shared SimpleDateFormat holds mutable state and is not safe for
     * concurrent use.
     */
    public static synchronized String formatGMTDate(Date date) {
        return format.format(date);
    }
}
