package jp.co.garmevia.cotm.driver;

/**
 * Scanner models driven through the native driver (USB, or USB behind a Wi-Fi device server),
 * with their USB product ids. A model that is not listed here is a network scanner driven through
 * the web API (webapi.WebApiClient).
 *
 * Models with AutoStart also have the product id they show while they are in AutoStart (mass
 * storage) mode (-1 for none); such a device is listed but cannot be loaded
 * (NODEVICE_BECAUSE_AUTOSTART_ON).
 */
public enum ProductList {
    DR_C225("DR-C225", 0x1660, -1),
    DR_C225W("DR-C225W", 0x1661, 0x1681),
    DR_P208II("DR-P208II", 0x1662, 0x1682),
    DR_P215II("DR-P215II", 0x1663, 0x1683),
    P_208II("P-208II", 0x1664, 0x1684),
    P_215II("P-215II", 0x1665, 0x1685),
    DR_C230("DR-C230", 0x1666, -1),
    DR_C240("DR-C240", 0x1667, -1),
    DR_S130("DR-S130", 0x1668, -1),
    DR_S150("DR-S150", 0x1669, -1),
    DR_M260("DR-M260", 0x166A, -1),
    R50("R50", 0x166B, -1);

    private final String mName;
    private final int mProductId;
    private final int mMassStorageProductId;

    ProductList(String name, int productId, int massStorageProductId) {
        mName = name;
        mProductId = productId;
        mMassStorageProductId = massStorageProductId;
    }

    /**
     * @return the product name, as it appears in ScannerInfo.getProductName()
     */
    public String getName() {
        return mName;
    }

    /**
     * @param usbPid USB product id in scanner mode
     * @return the product name, or null if the id is not a known scanner
     */
    public static String getScannerProductName(int usbPid) {
        for (ProductList product : values()) {
            if (product.mProductId == usbPid) {
                return product.mName;
            }
        }
        return null;
    }

    /**
     * @param usbPid USB product id in AutoStart (mass storage) mode
     * @return the product name, or null if the id is not a known scanner in AutoStart mode
     */
    public static String getMassStorageProductName(int usbPid) {
        // -1 marks a model without AutoStart and never matches.
        if (usbPid < 0) {
            return null;
        }
        for (ProductList product : values()) {
            if (product.mMassStorageProductId == usbPid) {
                return product.mName;
            }
        }
        return null;
    }

    /**
     * @param productName product name
     * @return the USB product id in scanner mode, or null if the name is not listed (a web API
     *         scanner, or null)
     */
    public static Integer getScannerProductId(String productName) {
        if (productName == null) {
            return null;
        }
        for (ProductList product : values()) {
            if (product.mName.equals(productName)) {
                return product.mProductId;
            }
        }
        return null;
    }

    /**
     * @return the product name used when no scanner has been saved yet
     */
    public static String getDefaultProduct() {
        return DR_C225.mName;
    }
}
