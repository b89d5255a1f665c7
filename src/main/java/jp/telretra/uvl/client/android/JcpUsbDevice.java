/*
 * Parses a server's USB device list reply into JcpUsbDevice records, one per device entry. After a
 * header whose offset 6 holds a data size and offset 8 an item count, each entry has three parts.
 * First comes a zero-terminated port name, then a zero-terminated device name with runs of spaces
 * collapsed. A fixed block follows with IP address, status, VID, PID, a 16-byte location, class
 * and reserved bytes.
 */
package jp.telretra.uvl.client.android;

import java.util.Arrays;
import java.util.List;

/**
 * USB Device
 */
class JcpUsbDevice {

  byte[] devicename;
  byte[] location;
  byte[] portname;
  short status;
  int useipaddress;
  short pid;
  short vid;
  short devclass;
  
  /**
   * Byte arrays start empty, never null, so the copy constructor and the string conversions can
   * read their lengths.
   */
  JcpUsbDevice() {
    this.devicename = new byte[0];
    this.location = new byte[0];
    this.portname = new byte[0];
    this.status = 0;
    this.useipaddress = 0;
    this.pid = 0;
    this.vid = 0;
    this.devclass = 0;
    return;
  }
  
  JcpUsbDevice(JcpUsbDevice jcpdevice) {
    this.devicename = new byte[jcpdevice.devicename.length];
    this.location = new byte[jcpdevice.location.length];
    this.portname = new byte[jcpdevice.portname.length];
    this.devicename = Arrays.copyOf(jcpdevice.devicename, jcpdevice.devicename.length);
    this.location = Arrays.copyOf(jcpdevice.location, jcpdevice.location.length);
    this.portname = Arrays.copyOf(jcpdevice.portname, jcpdevice.portname.length);
    this.status = jcpdevice.status;
    this.useipaddress = jcpdevice.useipaddress;
    this.pid = jcpdevice.pid;
    this.vid = jcpdevice.vid;
    this.devclass = jcpdevice.devclass;
    return;
  }
  
  /**
   * Appends records to jcpdevices and returns the list's total size, which includes entries it
   * held before the call. Returns 0 for null arguments, a buffer under 9 bytes or a zero item
   * count.
   */
  static int getJcpUsbDevice(byte[] buffer, List<JcpUsbDevice> jcpdevices) {
    int itemcount = 0;
    short datasize = 0;
    int j = 0;
    int dataposition = 0;
    
    //parameter check
    if( buffer == null || buffer.length < 9 || jcpdevices == null) {
      return 0;
    }
    
    // USB device size
    datasize = JcpCommon.byteArrayToshort(buffer, 6, false);
    itemcount = buffer[8];
    if(itemcount == 0) {
      return 0;
    }
    
    // Records start at offset 9. The item count is not used as a bound here, only the buffer
    // length and the data size from offset 6.
    for(dataposition=9; buffer.length > dataposition && buffer.length >= 34 && datasize > dataposition; ) {
      JcpUsbDevice jcpdevice = new JcpUsbDevice();
      
      // port name
      int len=0;
      for(j=0; j < 16 && dataposition + j < buffer.length; j++) {
        if(buffer[dataposition + j] != 0) {len = len + 1;}
        else break;
      }
      if(len != 0) {
        jcpdevice.portname = new byte[len];
        System.arraycopy(buffer, dataposition, jcpdevice.portname, 0, len);
      }
      // Moves past the name and its zero byte: for USB1 followed by a zero, len is 4 and the
      // cursor advances 5.
      dataposition = dataposition + len + 1;
      
      // device name
      // 連続する空白は1つにまとめ、終端直前の空白は含めない
      byte[] devname = null;
      len=0;
      devname = new byte[64];
      // Trace for A, B, space, space, C, space, zero: the first space is skipped because another
      // follows, and the second is kept. The last space sees the zero next, so the name is AB C
      // with len 4, and j ends at 6.
      for(j=0; j < 64 && dataposition + j < buffer.length; j++) {
        if(buffer[dataposition + j] == ' ' && dataposition + j + 1 < buffer.length) {
          if(buffer[dataposition + j + 1] == ' ') {
            continue;
          }
          if(buffer[dataposition + j + 1] == 0) {
            devname[len] = 0;
            j = j + 1;
            break;
          }
        }
        devname[len] = buffer[dataposition + j];
        if(buffer[dataposition + j] == 0) break;
        len = len + 1;
      }
      if(len != 0) {
        jcpdevice.devicename = new byte[len];
        System.arraycopy(devname, 0, jcpdevice.devicename, 0, len);
      }
      // Here j indexes the terminator, so in that trace the cursor advances 7 and lands on the
      // first fixed field.
      dataposition = dataposition + j + 1;
      
      // ip address, status, vid, pid, location, class
      if(buffer.length - dataposition < 28) {
        break;
      }
      
      // ip address
      jcpdevice.useipaddress = JcpCommon.byteArrayToint(buffer, dataposition, false);

      dataposition = dataposition + 4;
      
      // status
      jcpdevice.status = JcpCommon.byteArrayToshort(buffer, dataposition, false);
      dataposition = dataposition + 2;
      
      // vid
      jcpdevice.vid = JcpCommon.byteArrayToshort(buffer, dataposition, false);
      dataposition = dataposition + 2;
      
      // pid
      jcpdevice.pid = JcpCommon.byteArrayToshort(buffer, dataposition, false);
      dataposition = dataposition + 2;
      
      // location
      len=0;
      for(j=0; j < 16; j++) {
        if(buffer[dataposition + j] != 0) {len = len + 1;}
        else break;
      }
      if(len != 0) {
        jcpdevice.location = new byte[len];
        System.arraycopy(buffer, dataposition, jcpdevice.location, 0, len);
      }
      dataposition = dataposition + 16;
      
      // class
      jcpdevice.devclass = JcpCommon.byteArrayToshort(buffer, dataposition, false);
      dataposition = dataposition + 2;
      
      // reserve data
      dataposition = dataposition + 4;
      
      jcpdevices.add(jcpdevice);
    }
    
    return jcpdevices.size();
  }
}
