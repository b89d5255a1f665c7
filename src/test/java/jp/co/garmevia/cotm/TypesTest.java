/*
 * Tests the plain rules of the small types the jobs depend on: error code classes, scanner info
 * descriptors, the product table and file helpers. Each test builds values through the public
 * factory or helper and checks the result in both directions, so a rule that always says yes or
 * always says no fails. The file test works inside a TemporaryFolder so nothing outlives the run.
 */
package jp.co.garmevia.cotm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jp.co.garmevia.cotm.driver.ProductList;
import jp.co.garmevia.cotm.driver.ScannerInfoEx;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.util.FileEx;

/** The rules of the small types that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TypesTest {
    /**
     * A fresh folder for each test, deleted by JUnit afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void errorCodeSuccessAndError() {
        // Each code is checked against both predicates, so SUCCESS must be a success and not an
        // error, and DRIVERBUSY must not count as a success.
        assertTrue(ErrorCode.isSuccess(ErrorCode.SUCCESS.intValue()));
        assertFalse(ErrorCode.isError(ErrorCode.SUCCESS.intValue()));
        assertTrue(ErrorCode.isError(ErrorCode.NOPAPER.intValue()));
        assertFalse(ErrorCode.isSuccess(ErrorCode.DRIVERBUSY.intValue()));
    }

    @Test
    public void wifiScannerIdsAreWrittenAndRead() {
        // The three-argument form has no user; the four-argument one adds it, and getWifiUsed
        // reads it back, or gives null for free.
        ScannerInfo free = ScannerInfo.createScannerInfo(ScannerInfoEx.createWifi("DR-C225W", "10.0.0.5", "00-11-22-33-44-55"));
        ScannerInfo used = ScannerInfo.createScannerInfo(ScannerInfoEx.createWifi("DR-C225W", "10.0.0.5", "00-11-22-33-44-55", "10.0.0.9"));
        assertTrue(ScannerInfoEx.isScannerInfoWifi(used));
        assertFalse(ScannerInfoEx.isScannerInfoUsb(used));
        assertEquals("10.0.0.5", ScannerInfoEx.getWifiIp(used));
        assertEquals("00-11-22-33-44-55", ScannerInfoEx.getWifiMac(used));
        assertEquals("10.0.0.9", ScannerInfoEx.getWifiUsed(used));
        assertNull(ScannerInfoEx.getWifiUsed(free));
        // The two infos differ only in the user field and still match, so isSameScanner ignores
        // it; a null never matches.
        assertTrue(ScannerInfoEx.isSameScanner(free, used));
        assertFalse(ScannerInfoEx.isSameScanner(free, null));
        // Built from a raw comma-separated descriptor rather than a factory; wifi getters give
        // null for it.
        ScannerInfo fileIO = ScannerInfo.createScannerInfo("DR-C225,FileIO:/x,,FileIO:/x,,");
        assertTrue(ScannerInfoEx.isScannerInfoFileIO(fileIO));
        assertNull(ScannerInfoEx.getWifiIp(fileIO));
    }

    @Test
    public void productListLooksUpNamesAndIds() {
        // A known name maps to an id and back; an unknown name or id gives null.
        Integer pid = ProductList.getScannerProductId("DR-C225");
        assertEquals("DR-C225", ProductList.getScannerProductName(pid));
        assertNull(ProductList.getScannerProductId("DR-S250N"));
        assertNull(ProductList.getScannerProductName(0x0001));
    }

    @Test
    public void fileExListsCopiesAndRemoves() throws Exception {
        // A null directory gives an empty array, not null.
        assertEquals(0, FileEx.listImageFullPaths(null).length);
        File dir = tmp.newFolder("scans");
        File jpg = new File(dir, "b.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            out.write(new byte[] {1, 2, 3});
        }
        new File(dir, "a.png").createNewFile();
        new File(dir, "info.txt").createNewFile();
        String[] paths = FileEx.listImageFullPaths(dir);
        // Sorting makes the check independent of the order the listing returns.
        java.util.Arrays.sort(paths);
        // The empty png is listed along with the jpg, and the txt is left out.
        assertArrayEquals(new String[] {new File(dir, "a.png").getAbsolutePath(), jpg.getAbsolutePath()}, paths);

        File copy = new File(tmp.getRoot(), "copy.jpg");
        FileEx.copy(jpg, copy);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));

        // Both missing levels are created, and the returned File is the directory.
        File nested = FileEx.createDirectoryIfNotExists(new File(dir, "sub/deeper"));
        assertTrue(nested.isDirectory());
        // The directory is removed even though it still holds files and a subdirectory.
        FileEx.removeDirectory(dir);
        assertFalse(dir.exists());
    }
}
