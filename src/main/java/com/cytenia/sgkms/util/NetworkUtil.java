/*
 * Lists the addresses of this machine's network interfaces, IPv4 and IPv6 alike and without
 * checking whether an interface is up, as one comma-separated string in the order the interfaces
 * and their addresses are reported.
 */
package com.cytenia.sgkms.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkUtil {

    private static final Logger logger = LogManager.getLogger();

    /**
     * The addresses of this machine's interfaces, loopback left out, joined with ", ".
     */
    public static String getAllIpAddresses() {
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            // On failure, whatever was gathered before it is still joined, so the result can be an
            // empty string but not null.
            logger.log(Level.WARN, "", ex);
        }
        return String.join(", ", addresses);
    }
}
