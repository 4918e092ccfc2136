package com.elsavo.photosync;

import java.util.regex.Pattern;

/**
 * Checks a typed server address: a dotted IPv4 address or a host name.
 */
public class IPAddressValidator {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    // Labels of letters, digits and inner hyphens, up to 63 characters each, joined by dots.
    private static final Pattern HOSTNAME = Pattern.compile(
            "^(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$");

    public static boolean validateIP(String address) {
        return address != null && IPV4.matcher(address).matches();
    }

    public static boolean validateHostname(String hostname) {
        return hostname != null && HOSTNAME.matcher(hostname).matches();
    }
}
