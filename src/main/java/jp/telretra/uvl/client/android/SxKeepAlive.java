/*
 * Keeps a repeating java.util.Timer and a list that pairs each connected JcpServer with its USB
 * device records. Callers register a pairing with addConnectDevice. They drop it with
 * removeConnectDevice, which matches on the server's ethernet address and on the location text
 * before the first M.
 */
package jp.telretra.uvl.client.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * キープアライブクラス
 */
class SxKeepAlive {

  static final int SKA_INTERVAL = 8000;
  static final int SKA_TIMEOUT =  1000;
  static final int SKA_PORT =  49235;
  static final int SKA_PORT_MAXSIZE =  4096;

  private Timer skatimer;
  
  private List<SxConnectDevice> connectedDevices;
  
  static class SxConnectDevice {
    JcpServer jcpServer;
    List<JcpUsbDevice> jcpDevices;
  }
  
  SxKeepAlive(JcpCommand jcpcommand, SxuptpManager sxuptpManager) {
    this.skatimer = null;
    this.connectedDevices = new ArrayList<>();
  }
  
  public void setMyIpAddress(int myipaddress) {
    return;
  }
  
  /**
   * Creates a timer only when none exists. It first fires at once, then every SKA_INTERVAL
   * milliseconds.
   */
  public void startSkaTimer() {
    if(this.skatimer == null ) {
      this.skatimer = new Timer();
      this.skatimer.schedule(new SkaTimer(), 0, SKA_INTERVAL);
    }
    return;
  }
  
  public void cancelSkaTimer() {
    if(this.skatimer != null) {
      this.skatimer.cancel();
    }
    // Clearing the field lets startSkaTimer build a new Timer, because a cancelled Timer cannot be
    // scheduled again.
    this.skatimer = null;
    return;
  }
  
  
  /**
   * Always appends and returns true; a duplicate pairing is not detected.
   */
  public boolean addConnectDevice(JcpServer jcpServer, List<JcpUsbDevice>jcpDevices) {
    SxConnectDevice connectdevice = new SxConnectDevice();
    connectdevice.jcpServer = jcpServer;
    connectdevice.jcpDevices = jcpDevices;
    
    this.connectedDevices.add(connectdevice);
    return true;
  }
  
  /**
   * Removes at most the first entry that has an equal ethernet address and whose first device
   * location has M at the same index with the same prefix. For example, 1-2M0 and 1-2M3 both give
   * the prefix 1-2. Both device lists must be non-empty. Always returns true.
   */
  public boolean removeConnectDevice(JcpServer jcpServer, List<JcpUsbDevice>jcpDevices) {
    
    for(int i=0; i< this.connectedDevices.size(); i++) {
      SxConnectDevice connectdevice = this.connectedDevices.get(i);
    
      if(Arrays.equals(connectdevice.jcpServer.ethernet, jcpServer.ethernet) ) {
        //jcpserverあった、
        
        //MFP番号(location)の確認
        JcpUsbDevice device1 = connectdevice.jcpDevices.get(0);
        JcpUsbDevice device2 = jcpDevices.get(0);
        String location1 = JcpCommon.byteToString(device1.location);
        String location2 = JcpCommon.byteToString(device2.location);
        int mfpnum1 = location1.indexOf("M");
        int mfpnum2 = location2.indexOf("M");
        if(mfpnum1 == mfpnum2 && mfpnum1 != -1) {
          location1 = location1.substring(0, mfpnum1);
          location2 = location2.substring(0, mfpnum2);
          if(!location1.equals(location2)) {
            mfpnum1 = -1;
          }
        } else {
          mfpnum1 = -1;
        }
        if(mfpnum1 != -1) {
          this.connectedDevices.remove(i);
          break;
        }
      }
    }
    
    
    return true;
  }

  class SkaTimer extends TimerTask {
    public void run() {
      return;
    }
  }
}
