/*
 * Holds a server's ethernet address, IP address and model name, and hands out copies of the arrays
 * so callers cannot change the stored ones.
 */
package jp.telretra.uvl.client.android;

import java.util.Arrays;

/**
 * サーバのプロパティクラス
 */
public class SxServer {

  byte[] ethernet;
  int ipaddress;
  char[] modelname;
  
  public SxServer() {
    this.ethernet = null;
    this.ipaddress = 0;
    this.modelname = null;
    return;
  }
  
  /**
   * Both arrays of the source must be non-null, or Arrays.copyOf throws NullPointerException.
   */
  public SxServer(SxServer server) {
    this.ethernet = Arrays.copyOf(server.ethernet, server.ethernet.length);
    this.ipaddress = server.ipaddress;
    this.modelname = Arrays.copyOf(server.modelname, server.modelname.length);
  }

  /**
   * Returns null when no address was set, as on a default-constructed instance.
   */
  public byte[] getEthernetAddress() {
    if(this.ethernet == null) {
      return null;
    } else {
      return Arrays.copyOf(this.ethernet, this.ethernet.length);
    }
  }

  public int getIpAddress() {
    return this.ipaddress;
  }

  public char[] getModelName() {
    if(this.modelname == null) {
      return null;
    } else {
      return Arrays.copyOf(this.modelname, this.modelname.length);
    }
  }
}
