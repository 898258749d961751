// Stand-in for the maker's utility library (com.jahastech.jahaslib), which no registry serves.
// Only the members that the project calls, written from its callers.
package com.jahastech.jahaslib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class Lib {

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacOs() {
        return osName().startsWith("mac");
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String null2str(String s) {
        return s == null ? "" : s;
    }

    public static boolean str2bool(String s) {
        s = null2str(s).trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    public static int safeParseInt(String s) {
        try {
            return Integer.parseInt(null2str(s).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Inclusive at both ends.
    public static int getRandomInt(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    public static String join(List<String> list, String separator) {
        return list == null ? "" : String.join(separator, list);
    }

    public static boolean isAsciiStr(String s) {
        return s != null && s.chars().allMatch(c -> c < 128);
    }

    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String systemOutput(String[] cmd) {
        StringBuilder builder = new StringBuilder();
        systemOutput(cmd, builder);
        return builder.toString();
    }

    // Runs the command, appends its output (stdout and stderr) to the builder, and tells whether
    // it could run.
    public static boolean systemOutput(String[] cmd, StringBuilder builder) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (InputStream in = p.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                builder.append(out.toString());
            }
            p.waitFor();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
