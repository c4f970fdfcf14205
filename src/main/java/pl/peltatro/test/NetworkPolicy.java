/*
 * Accepts a request as a public map fetch only when it is not a main-frame load, the method is
 * GET, the scheme is https with no user info, the port is default or 443, and the host matches one
 * of three fixed names case-insensitively; parse errors yield false.
 */
package pl.peltatro.test;

import java.net.URI;

final class NetworkPolicy {
    static boolean publicMap(String urlText, String method, boolean mainFrame) {
        if (mainFrame || !"GET".equals(method)) return false;
        try {
            URI url = new URI(urlText);
            if (!"https".equals(url.getScheme()) || url.getRawUserInfo() != null) return false;
            int port = url.getPort();
            if (port != -1 && port != 443) return false;
            String host = url.getHost();
            return "mapy.geoportal.gov.pl".equalsIgnoreCase(host) ||
                "integracja02.gugik.gov.pl".equalsIgnoreCase(host) ||
                "uldk.gugik.gov.pl".equalsIgnoreCase(host);
        } catch (Exception ignored) { return false; }
    }
}
