/*
 * Wraps the first 64 bytes of a received connection request and reads fields at fixed offsets. The
 * fields are the magic number, bus number, address, server IP, protocol version, connection count
 * and a location string.
 */
package jp.telretra.uvl.client.android;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/** 
 * SxuptpConnectionRequestクラス
 * 受信した接続要求パケットの先頭64バイトを保持する
 */
class SxuptpConnectionRequest {

  private UsbLocationInfo location;
  private ByteBuffer header;

  SxuptpConnectionRequest(byte[] buff)
  {
    // buff must hold at least 64 bytes, or put throws IndexOutOfBoundsException.
    this.header = ByteBuffer.allocate(64);
    this.header.put(buff, 0, this.header.capacity());

    // get location
    int length;
    byte[] locationByte = new byte[16];
    // The location is bytes 48 to 63 up to the first zero, so length ranges from 0 to 16.
    for (length = 0; length < 16; length++) {
      locationByte[length] = this.header.get(48 + length);
      if (locationByte[length] == 0)
      {
        break;
      }
    }
    ByteBuffer loc = ByteBuffer.allocate(length);
    loc.put(locationByte, 0, length);
    this.location = new UsbLocationInfo(loc);
  }

  UsbLocationInfo getLocationInfo() {
    return this.location;
  }

  int getMagicNumber() {
    // ByteBuffer is big-endian by default, so byte 0 is the high byte.
    return this.header.getShort(0); // 0 - 1
  }

  byte getBusNumber() {
    return this.header.get(2);  // 2: Bus Number
  }

  byte getAddress() {
    return this.header.get(3);  // 3: Address
  }

  InetAddress getServerSocketAddress() {
    InetAddress ipAddress = null;
    byte[] addr = new byte[4];
    for (int i=0; i<4; i++){
      addr[i] = this.header.get(4 + i);
    }
    try {
      ipAddress = InetAddress.getByAddress(addr);
      SxLog.d(String.format("Server IP %s", ipAddress.toString()));
    } catch ( UnknownHostException ex ){
       // error
    }
    return ipAddress;
  }

  int getIpAddress() {
    return this.header.getInt(4);
  }

  int getProtocolVersion() {
    // Bytes 8 to 11 are read as characters and parsed as a decimal number, so 0100 gives 100 and
    // any non-digit gives -1.
    String version = "";
    for (int i=0; i<4; i++){
      version = String.format("%s%c", version, this.header.get(8 + i));
    }
    SxLog.i("version:" + version);
    int versionNumber = -1;
    try {
    	versionNumber = Integer.parseInt(version);
    }
    catch(NumberFormatException ex) {
    	;
    }
    return versionNumber;
  }

  byte getNumberOfConnection() {
    return this.header.get(16); // 16
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append(SxuptpCommon.byteArrayToHexString(this.header.array(), this.header.limit()));
    return sb.toString();
  }
}
