/*
 * Runs an external probe executable, echoes its whole output, and prints the first address from
 * each "Domain Name Server Option" line whose value is a valid IP.
 */
package norderia;

import com.jahastech.jahaslib.LibNet;

public class DhcpProbe {

    public static void probeDnsServers(String[] args) {
        String s = NetworkConfig.runProcess("C:/proj-1234/37-aproxy/bin/nxprobe.exe", 6000, "123465", "--query", "--timeout", "6");
        System.out.println(s);
        String[] lines = s.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.contains("Domain Name Server Option")) {
                String[] arr = line.split(":");
                if (arr.length >= 2) {
                    String ip = arr[1].split(",")[0].trim();
                    if (LibNet.isValidIp(ip)) {
                        System.out.println(ip);
                    }
                }
            }
        }
    }
}
