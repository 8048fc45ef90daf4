/*
 * Runs on its own thread to send the driver version, local IP address, MAC address and the given
 * user email as the query of one HTTPS request to a statistics endpoint, discarding the response.
 * Any exception is caught and written to the driver's debug output, so nothing propagates out of
 * run.
 */
package unity.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import unity.jdbc.UnityDriver;

/**
 * Thread that reports the driver version, local IP, MAC address and user to a statistics web service.
 */

public class UsageTracker extends Thread {

    private String email;

    public UsageTracker(String email) {
        this.email = email;
    }

    @Override
    public void run() {
        try {
            String id = "123456";
            String ip;
            String mac;
            String ver = UnityDriver.getVersion();

            InetAddress address;
            address = InetAddress.getLocalHost();
            ip = address.getHostAddress();

            NetworkInterface ni = NetworkInterface.getByInetAddress(address);
            byte[] macarr = ni.getHardwareAddress();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < macarr.length; i++) {
                // Each byte becomes two uppercase hex digits, with a dash after every byte but the
                // last; for example, bytes 0x0A and 0x1B give 0A-1B.
                sb.append(String.format("%02X%s", macarr[i], (i < macarr.length - 1) ? "-" : ""));
            }
            mac = sb.toString();

            String query = "id=" + id + "&ip=" + ip + "&mac=" + mac + "&version=" + ver + "&user=" + email;
            // This multi-argument URI constructor quotes characters not allowed in a query, such
            // as a space in the email.
            URI uri = new URI("https", "www.vendor.example", "/_stats/stat.php", query, null);
            URL url = uri.toURL();
            // Create a new URL Connection.
            URLConnection urlConn = url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            // getContent opens the connection and sends the request; its result is not used.
            urlConn.getContent(); // Fire off the URL

        } catch (Exception e) {
            // Any failure, including a null network interface or hardware address, ends the thread
            // after this debug message.
            UnityDriver.debug("Exception: " + e);
        }
    }
}
