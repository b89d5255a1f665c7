/*
 * Holds one scanner's connection identifiers, its numeric status fields, and a scan's file names
 * and download paths as plain mutable fields with no behaviour.
 */
package jp.co.garmevia.cotm.webapi;

import java.util.Date;
import java.util.List;

public class ScannerData {
    public String connectId;
    private String scannerIp;
    public String scannerId;
    public String scannerName;

    public int status;
    public int internalStatus;
    public int internalCode;

    public String scanId;
    public String uniqBaseName;
    public List<String> filenameList;
    public List<String> downloadPathList;

    private Date time;
}
