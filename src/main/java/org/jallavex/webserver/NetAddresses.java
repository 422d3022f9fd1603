package org.jallavex.webserver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** The addresses of this computer, for the web server's listen address and the links to it. */
public class NetAddresses {
    private static final Log log = LogFactory.getLog(NetAddresses.class);
    static final String ALL = "0.0.0.0";

    /** Whether the server can listen on this address: all addresses, or an address of one of this computer's interfaces. */
    public static boolean isLocalAddress(String host) {
        if (host == null || host.isBlank()) return false;
        if (host.trim().equals(ALL)) return true;
        try {
            InetAddress a = InetAddress.getByName(host.trim());
            return a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The address to open the server at: this computer for a blank host, this computer's network
     * address when it listens on all addresses, else the host itself; port 0 means the default 8000.
     */
    public static String serverUrl(String host, int port) {
        String h = host == null ? "" : host.trim();
        if (h.isEmpty()) h = "127.0.0.1";
        else if (h.equals(ALL)) h = networkAddress();
        if (h.contains(":")) h = "[" + h + "]";
        return "http://" + h + ":" + (port > 0 ? port : 8000) + "/";
    }

    /** The first IPv4 address of an interface that is up and no loopback; 127.0.0.1 when there is none. */
    static String networkAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (SocketException e) {
            log.warn("network interfaces: " + e);
        }
        return "127.0.0.1";
    }
}
