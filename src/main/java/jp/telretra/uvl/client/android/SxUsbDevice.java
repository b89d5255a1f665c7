/*
 * Turns parsed JcpUsbDevice records into the public SxUsbDevice list, merging records from one
 * physical device into one entry with several interfaces. convertDevices decides the grouping, and
 * getSxUsbDevice fills a fresh entry from its first record. getSxUsbInterface adds one
 * SxUsbInterface per record. Each entry also keeps a copy of every record it absorbed, and later
 * records are matched against those copies. findUsbdevice locates a previously obtained device in
 * a freshly converted list.
 */
package jp.telretra.uvl.client.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * USBデバイスのプロパティクラス
 */
public class SxUsbDevice {

  char[] devicename;
  short status;
  int useipaddress;
  short vid;
  short pid;
  List<SxUsbInterface> usbinterface;
  List<JcpUsbDevice> jcpdevice;
    
  public SxUsbDevice() {
    this.devicename = null;
    this.status = 0;
    this.useipaddress = 0;
    this.vid = 0;
    this.pid = 0;
    this.usbinterface = new ArrayList<>();
    this.jcpdevice = new ArrayList<>();
    return;
  }
  
  /**
   * Sets status from useipaddress: 0 gives 1, a value equal to useraddress gives 2, and anything
   * else gives 3. For example, with useraddress 5, a record showing 5 gives 2 and one showing 9
   * gives 3. VID and PID come from this first record only.
   */
  private static boolean getSxUsbDevice(int useraddress, JcpUsbDevice jcpdevice, SxUsbDevice sxdevice) {
    boolean result = false;
    
    if(jcpdevice != null) {
      //devicename
      StringBuilder str = new StringBuilder(JcpCommon.byteToString(jcpdevice.devicename));
      sxdevice.devicename = new char[str.length()];
      str.getChars(0, str.length(), sxdevice.devicename, 0);

      //Status
      if(jcpdevice.useipaddress == 0) {
        //空き
        sxdevice.status = 1;
      }
      else if(jcpdevice.useipaddress == useraddress) {
        //自分
        sxdevice.status = 2;
      }
      else {
        //ほかのクライアント
        sxdevice.status = 3;
      }
      
      //ipaddress
      sxdevice.useipaddress = jcpdevice.useipaddress;
      
      //vid
      sxdevice.vid = jcpdevice.vid;
      
      //pid
      sxdevice.pid = jcpdevice.pid;
      
      //usb interface設定
      getSxUsbInterface(jcpdevice, sxdevice);

      //jcpデバイス情報
      JcpUsbDevice jcpDeviceTemp = new JcpUsbDevice(jcpdevice);
      sxdevice.jcpdevice.add(jcpDeviceTemp);
      result = true;
    }
    return result;
  }
  
  private static boolean getSxUsbInterface(JcpUsbDevice jcpdevice, SxUsbDevice sxdevice) {
    boolean result = false;
    
    if(jcpdevice != null && sxdevice != null) {
      SxUsbInterface sxusbinterface = new SxUsbInterface();

      //portname
      StringBuilder str = new StringBuilder(JcpCommon.byteToString(jcpdevice.portname));
      sxusbinterface.portname = new char[str.length()];
      str.getChars(0, str.length(), sxusbinterface.portname, 0);
      
      //location
      str = new StringBuilder(JcpCommon.byteToString(jcpdevice.location));
      sxusbinterface.location = new char[str.length()];
      str.getChars(0, str.length(), sxusbinterface.location, 0);
      
      //class
      sxusbinterface.deviceclass = jcpdevice.devclass & 0xffff;
      
      sxdevice.usbinterface.add(sxusbinterface);
      
      result = true;
    }
    return result;
  }
  
  /**
   * Returns -1 for a null list, otherwise the total size of sxdevices. That list can hold entries
   * from before the call, and they are matched against too. A null record is skipped, and a
   * location without M always yields its own entry.
   */
  static int convertDevices(int useraddress,
                            List<JcpUsbDevice> jcpdevices,
                            List<SxUsbDevice> sxdevices) {
    
    if(jcpdevices == null) {
      return -1;
    }
    if(sxdevices == null) {
      return -1;
    }
    
    
    for(int i=0; i < jcpdevices.size(); i++) {
      // interface分けできる
      // MFP番号が同じ＆（pid, vidが同じ）→同じ、
      // VID,PID異なる→異なるデバイス
      // VID,PID同じがMFP番号が異なる→異なるデバイス

      JcpUsbDevice tempjcpdevice = jcpdevices.get(i);
      if(tempjcpdevice == null) {
        continue;
      }

      //interfaceなしの場合がある。
      String location = JcpCommon.byteToString(tempjcpdevice.location);
      // Records are merged when VID and PID match an entry and some record in that entry has the
      // same text before its first M. Locations 3M0 and 3M1 with equal IDs form one device with
      // two interfaces. A location of 4M0, or a different VID or PID, starts a new entry.
      int mfpnum = location.indexOf("M");
      
      if(mfpnum == -1) {
        SxUsbDevice newsxusbdevice = new SxUsbDevice();
        getSxUsbDevice(useraddress, tempjcpdevice, newsxusbdevice);
        sxdevices.add(newsxusbdevice);
        continue;
      }
      
      //MFP番号
      String mfpPrefix = location.substring(0, mfpnum);
      boolean found = false;

      //同じデバイスがあるか
      for(int j=0; j < sxdevices.size(); j++) {
        SxUsbDevice tempsxdevice = sxdevices.get(j);

        // VID,PID同じはデバイスは同じ
        if(tempjcpdevice.vid == tempsxdevice.vid && 
        tempjcpdevice.pid == tempsxdevice.pid) {

          //MFP番号同じはデバイスは同じ
          for(int k=0; k < tempsxdevice.jcpdevice.size(); k++) {
            String otherLocation = JcpCommon.byteToString(tempsxdevice.jcpdevice.get(k).location);
            int mfpnum2 = otherLocation.indexOf("M");
            if(mfpnum2 == -1) {
              continue; 
            }
           otherLocation = otherLocation.substring(0, mfpnum2);
            if(otherLocation.equals(mfpPrefix)) {
              //すべて同じはデバイス同じ
              found = true;
              break;
            }
          }

          // Only the first matching entry absorbs the record, and it keeps the device name and
          // status from its earlier record.
          if(found) {
            JcpUsbDevice jcpDeviceTemp = new JcpUsbDevice(tempjcpdevice);
            tempsxdevice.jcpdevice.add(jcpDeviceTemp);
            getSxUsbInterface(tempjcpdevice, tempsxdevice);
            break;
          }
        }
      }
      
      if(!found) {
        SxUsbDevice newsxusbdevice = new SxUsbDevice();
        getSxUsbDevice(useraddress, tempjcpdevice, newsxusbdevice);
        sxdevices.add(newsxusbdevice);
      }
    }
    
    return sxdevices.size();
    }

  /**
   * Returns the index of the first entry with equal VID, PID, device name and interface count
   * where at least one interface at the same position has the same location. So interfaces located
   * a,b and a,c match on the first. Returns -1 for null input, an empty list or no match.
   */
  public static int findUsbdevice(SxUsbDevice sxdevice, List<SxUsbDevice> sxdevices) {
    
    if(sxdevice == null) {
      return -1;
    }
    if(sxdevices == null || sxdevices.size() == 0) {
      return -1;
    }
    
    for(int i=0; i< sxdevices.size(); i++) {
      SxUsbDevice tempdevice = sxdevices.get(i);

      if(sxdevice.vid == tempdevice.vid
      && sxdevice.pid == tempdevice.pid 
      && Arrays.equals(sxdevice.devicename, tempdevice.devicename)) {

        List<SxUsbInterface> temptypes = tempdevice.usbinterface;
        List<SxUsbInterface> sxtypes = sxdevice.usbinterface;
        if(temptypes.size() == sxtypes.size()) {
          boolean found = false;
          
          for(int j=0; j< sxtypes.size(); j++) {
            SxUsbInterface temptype = temptypes.get(j);
            SxUsbInterface sxtemptype = sxtypes.get(j);
            if(Arrays.equals(temptype.location, sxtemptype.location)) {
              //location あった。
              found = true;
              break;
            }
          }
          if(found) {
            return i;
          }
        }
      }
    }
    return -1;
  }
  
  public String getDeviceName() {
    if(this.devicename == null) {
      return null;
    } else {
      return String.valueOf(this.devicename);
    }
  }

  /**
   * Masking turns the signed short into 0 to 65535, so a stored -1 is reported as 65535.
   */
  public int getVendorId() {
    return this.vid & 0xffff;
  }

  public int getProductId() {
   return this.pid & 0xffff;
  }

  /**
   * 0 until conversion fills it, then 1 for free, 2 for this client, 3 for another client.
   */
  public int getStatus() {
    return this.status;
  }

  public int getUseIpAddress() {
    return this.useipaddress;
  }

  public int getInterfaceCount() {
    return this.usbinterface.size();
  }

  /**
   * Returns a copy, or null when index is past the last interface. A negative index is not caught
   * here, so List.get throws IndexOutOfBoundsException.
   */
  public SxUsbInterface getInterface(int index) {
    if(this.usbinterface == null) {
      return null;
    }
    if((this.usbinterface.size() -1) < index) {
      return null;
    } 
    else {
      return new SxUsbInterface(this.usbinterface.get(index));
    }
  }
}
