// Stand-in for the maker's utility library (com.jahastech.jahaslib), which no registry serves.
// Only the members that the project calls, written from its callers.
package com.jahastech.jahaslib;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LibDate {

    public static int unixTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static String strftime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
