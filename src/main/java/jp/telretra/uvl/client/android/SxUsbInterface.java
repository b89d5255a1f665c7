/*
 * Holds one USB interface's location, port name and device class. SxUsbDevice fills it from a
 * parsed record and copies it when handing it out by index.
 */
package jp.telretra.uvl.client.android;

import java.util.Arrays;

/**
 * USBインターフェースのプロパティクラス
 */
public class SxUsbInterface {
  
  char[] location;
  char[] portname;
  int deviceclass;
  
  public SxUsbInterface() {
    this.location = null;
    this.portname = null;
    this.deviceclass = 0;
    return;
  }
  
  /**
   * Both arrays must be non-null. SxUsbDevice conversion always sets them, to empty arrays at
   * least.
   */
  public SxUsbInterface(SxUsbInterface sxinterface) {
    this.location = Arrays.copyOf(sxinterface.location, sxinterface.location.length);
    this.portname = Arrays.copyOf(sxinterface.portname, sxinterface.portname.length);
    this.deviceclass = sxinterface.deviceclass;
    return;
  }

  public int getDeviceClass() {
    return this.deviceclass;
  }

  public char[] getDeviceLocation() {
    return this.location;
  }

  public char[] getDevicePortName() {
    return this.portname;
  }
}
