package jp.co.garmevia.cotm.driver;

import java.util.Locale;

import jp.co.garmevia.cotm.sdk.ScannerInfo;

/**
 * Helpers that read the connection details encoded in ScannerInfo's device id.
 *
 * Device ids:
 * <ul>
 * <li>"Wifi:&lt;ip&gt;": a scanner behind a Wi-Fi device server (SxUvlExecListener), free.</li>
 * <li>"Wifi:&lt;ip&gt;@&lt;useIp&gt;": the same while another host (useIp) uses it.</li>
 * <li>"Wifi!:&lt;ip&gt;": the same scanner in AutoStart (mass storage) mode; it cannot be
 * loaded.</li>
 * <li>"USB..." : a scanner on the USB host port.</li>
 * <li>"FileIO:...": the file-backed device of the native driver.</li>
 * <li>"Wifi:&lt;ip&gt;" is also the id of a network scanner with a web API that mDNS found
 * (DriverService); its product is not in ProductList and its host field says where the web API
 * is ("ip", or "ip:port").</li>
 * </ul>
 * A Wi-Fi scanner id is "product,deviceId,mac,deviceId,," (see createWifi): the MAC of the device
 * server is the mac field and the device name repeats the device id.
 */
public final class ScannerInfoEx {

    private static final String PREFIX_WIFI = "Wifi";
    private static final String PREFIX_WIFI_FREE = "Wifi:";
    private static final String PREFIX_USB = "USB";
    private static final String PREFIX_FILEIO = "FileIO:";
    private static final char IP_SEPARATOR = ':';
    private static final char USED_SEPARATOR = '@';
    private static final String DELIMITER = ",";

    private ScannerInfoEx() {
    }

    /**
     * Makes the scanner id of a free Wi-Fi scanner.
     *
     * @param product product name
     * @param ip      IP address of the device server
     * @param mac     MAC address of the device server
     * @return scanner id, for example "DR-C225W,Wifi:192.168.0.5,00-1A-2B-3C-4D-5E,Wifi:192.168.0.5,,"
     */
    public static String createWifi(String product, String ip, String mac) {
        return createWifi(product, ip, mac, null);
    }

    /**
     * Makes the scanner id of a Wi-Fi scanner that another host is using.
     *
     * @param product product name
     * @param ip      IP address of the device server
     * @param mac     MAC address of the device server
     * @param useIp   IP address of the host that uses the scanner; null or empty for a free one
     * @return scanner id
     */
    public static String createWifi(String product, String ip, String mac, String useIp) {
        String deviceId = PREFIX_WIFI_FREE + ip;
        if (useIp != null && useIp.length() > 0) {
            deviceId += USED_SEPARATOR + useIp;
        }
        return product
                + DELIMITER + deviceId
                + DELIMITER + (mac == null ? "" : mac)
                + DELIMITER + deviceId
                + DELIMITER
                + DELIMITER;
    }

    public static boolean isScannerInfoWifi(ScannerInfo info) {
        return info != null && info.getDeviceId().startsWith(PREFIX_WIFI);
    }

    public static boolean isScannerInfoUsb(ScannerInfo info) {
        return info != null && info.getDeviceId().startsWith(PREFIX_USB);
    }

    public static boolean isScannerInfoFileIO(ScannerInfo info) {
        return info != null && info.getDeviceId().startsWith(PREFIX_FILEIO);
    }

    /**
     * @return the device server's IP address, or null if the scanner is not a Wi-Fi one
     */
    public static String getWifiIp(ScannerInfo info) {
        if (!isScannerInfoWifi(info)) {
            return null;
        }
        String deviceId = info.getDeviceId();
        int start = deviceId.indexOf(IP_SEPARATOR);
        if (start < 0) {
            return "";
        }
        int end = deviceId.indexOf(USED_SEPARATOR, start);
        return end < 0 ? deviceId.substring(start + 1) : deviceId.substring(start + 1, end);
    }

    /**
     * @return the device server's MAC address ("" if unknown, as for AutoStart entries), or null
     *         if the scanner is not a Wi-Fi one
     */
    public static String getWifiMac(ScannerInfo info) {
        if (!isScannerInfoWifi(info)) {
            return null;
        }
        return validOrEmpty(info.getMac());
    }

    /**
     * @return the IP address of the other host that uses the scanner, or null if the scanner is
     *         free or not a Wi-Fi one
     */
    public static String getWifiUsed(ScannerInfo info) {
        if (!isScannerInfoWifi(info)) {
            return null;
        }
        String deviceId = info.getDeviceId();
        int index = deviceId.indexOf(USED_SEPARATOR);
        if (index < 0 || index == deviceId.length() - 1) {
            return null;
        }
        return deviceId.substring(index + 1);
    }

    /**
     * Text shown after the product name to tell Wi-Fi scanners apart.
     *
     * @return "(&lt;ip&gt;)", or null if the scanner is not a Wi-Fi one or has no IP
     */
    public static String getWifiInfo(ScannerInfo info) {
        String ip = getWifiIp(info);
        if (ip == null || ip.length() == 0) {
            return null;
        }
        return "(" + ip + ")";
    }

    /**
     * Looser than equals: the same product and the same device, whatever its in-use state. Wi-Fi
     * scanners are compared by MAC address when both have one, otherwise by IP address, so a
     * scanner is found again when another host takes or releases it, and the AutoStart entry
     * ("Wifi!:ip") matches the scanner saved before. Other scanners are compared by device id.
     *
     * @return false if either is null
     */
    public static boolean isSameScanner(ScannerInfo a, ScannerInfo b) {
        if (a == null || b == null) {
            return false;
        }
        if (!a.getProductName().equals(b.getProductName())) {
            return false;
        }
        boolean wifiA = isScannerInfoWifi(a);
        boolean wifiB = isScannerInfoWifi(b);
        if (wifiA != wifiB) {
            return false;
        }
        if (!wifiA) {
            return a.getDeviceId().equals(b.getDeviceId());
        }
        String macA = getWifiMac(a);
        String macB = getWifiMac(b);
        if (macA.length() > 0 && macB.length() > 0) {
            return macA.toUpperCase(Locale.ENGLISH).equals(macB.toUpperCase(Locale.ENGLISH));
        }
        return getWifiIp(a).equals(getWifiIp(b));
    }

    /**
     * Fields that went through getScannerId as null come back as the text "null".
     */
    private static String validOrEmpty(String value) {
        if (value == null || value.equals("null")) {
            return "";
        }
        return value;
    }
}
