/*
 * Public entry point that checks arguments and forwards each call to a private UvlClient. A null
 * required argument gives -1 before any call is forwarded. Enumeration counts below 1 are reported
 * as 0. Connect and disconnect results are renumbered into a smaller public code set.
 */
package jp.telretra.uvl.client.android;

import java.util.List;

/**
 * SxUvlClientのエントリポイントとなるクラス
 *
 * Android版
 */
public class SxUvlClient {
  
  private UvlClient uvlClient;

  public SxUvlClient() {
    this.uvlClient = new UvlClient();
    return;
  }

  public UsbManager getUsbManager() {
    return this.uvlClient.getUsbManager();
  }

  public DisconnectionRequest getDisconnectionRequest()
  {
    return this.uvlClient.getDisconnectionRequest();
  }

  /**
   * broadcasts is passed through unchecked; only servers must be non-null.
   */
  public int enumDeviceServers(List<Integer> broadcasts, List<SxServer> servers) {

    if(servers == null) {
      return -1;
    }

    int servercount = this.uvlClient.enumDeviceServers(broadcasts, servers);
    if(servercount <= 0) {
      return 0;
    }

    return servercount;
  }

  public int enumDevices(SxServer server, List<SxUsbDevice> devices) {

    if(server == null) {
      return -1;
    }
    if(devices == null) {
      return -1;
    }

    // A negative internal error is reported as 0 devices, the same as an empty result.
    int devicecount = this.uvlClient.enumDevices(server, devices);
    if(devicecount <= 0) {
      return 0;
    }

    return devicecount;
  }

  public int getDeviceStatus(SxServer server, SxUsbDevice device) {

    if(server == null) {
      return -1;
    }
    if(device == null) {
      return -1;
    }
    // The status is returned without remapping.
    return this.uvlClient.getDeviceStatus(server, device);
  }

  public boolean setRuleNumber(int rule) {
    return this.uvlClient.setRuleNumber(rule);
  }

  public boolean setMyIpAddress(int myipaddress) {
    return this.uvlClient.setMyIpAddress(myipaddress);
  }

  public int connectDevice(SxServer server, SxUsbDevice device) {

    int result;

    if(server == null) {
      return -1;
    }
    if(device == null) {
      return -1;
    }

    // UvlClientの戻り値を公開用の値に変換する
    result = this.uvlClient.connectDevice(server, device);
    // Internal codes 0 to -3 pass through, -4 is folded into -3, -5 becomes -4 and -6 becomes -5.
    // For example, an internal -6 is returned as -5. Any other value is returned unchanged.
    if(result == 0) {
      return 0;
    } else if(result == -1) {
      return -1;
    } else if(result == -2) {
      return -2;
    } else if(result == -3) {
      return -3;
    } else if(result == -4) {
      return -3;
    } else if(result == -5) {
      return -4;
    } else if(result == -6) {
      return -5;
    }
    return result;
  }

  public int disconnectDevice(SxServer server, SxUsbDevice device) {

    int result;

    if(server == null) {
      return -1;
    }
    if(device == null) {
      return -1;
    }

    // UvlClientの戻り値を公開用の値に変換する
    result = this.uvlClient.disconnectDevice(server, device);
    // Uses the same code mapping as connectDevice.
    if(result == 0) {
      return 0;
    } else if(result == -1) {
      return -1;
    } else if(result == -2) {
      return -2;
    } else if(result == -3) {
      return -3;
    } else if(result == -4) {
      return -3;
    } else if(result == -5) {
      return -4;
    } else if(result == -6) {
      return -5;
    }
    return result;
  }
}
