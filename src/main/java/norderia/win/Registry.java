package norderia.win;

import com.jahastech.jahaslib.Lib;

/**
 * Reads Windows registry values through "reg query".
 */
public class Registry {

    /**
     * Returns the data of one value, or "" when the key or value is absent.
     */
    public static String readValue(String key, String valueName) {
        String result = Lib.systemOutput(new String[]{"reg", "query", key, "/v", valueName});
        for (String line : result.split("\n")) {
            // A value line reads "    NAME    REG_SZ    DATA".
            String[] arr = line.trim().split("\\s{2,}|\\t", 3);
            if (arr.length == 3 && arr[0].equalsIgnoreCase(valueName) && arr[1].startsWith("REG_")) {
                return arr[2].trim();
            }
        }
        // Any output without a matching value line, such as an error message, also gives "".
        return "";
    }
}
