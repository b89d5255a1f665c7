/*
 * Reads a USB configuration descriptor and the interface descriptors after it from a ByteBuffer.
 * Each interface descriptor is attached to the matching SxuptpInterface from the list given at
 * construction. getInterface serves the matched interfaces afterwards, so setDescriptor must run
 * first; children stays null until then.
 */
package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SxuptpConfigurationクラス
 */
class SxuptpConfiguration {

  private ArrayList<SxuptpInterface> interfaceList; // 子インターフェースのリスト
  private ConfigurationDescriptor descriptor;
  private HashMap<Integer, SxuptpInterface> children;

  SxuptpConfiguration(ArrayList<SxuptpInterface> interfaces)
  {
    interfaceList = interfaces;
  }

  ConfigurationDescriptor getDescriptor() {
    return descriptor;
  }

  SxuptpInterface getInterface(int index) {

    SxuptpInterface si = null;
    Integer key;

    if (index >= 0) {
      key = index;
      if (children.containsKey(key)) {
        si = children.get(key);
      }
    }
    return si;
  }

  /**
   * Does nothing unless byte 1 is the configuration type 2. Byte 0 gives the length of the
   * configuration block, which is read from the buffer's current position.
   */
  void setDescriptor(ByteBuffer buff) {

    byte type;
    type = buff.get(1);

    if (type == 2 /* CONFIG */ ) {
      int configLen = buff.get(0);
      byte[] configBytes = new byte[configLen];
      for (int i = 0; i < configLen; i++) {
        configBytes[i] = buff.get();
      }
      this.descriptor = new ConfigurationDescriptor(ByteBuffer.wrap(configBytes));
      this.children = new HashMap<Integer, SxuptpInterface>(descriptor.getNumInterfaces());

      int intfCount = this.interfaceList.size();
      // Each pass must advance buff through an SxuptpInterface.setDescriptor call, including the
      // throwaway one for unmatched numbers, or the same bytes are read again. A descriptor that
      // is not type 4 stops parsing.
      while (buff.hasRemaining()) {
        int position = buff.position();
        type = buff.get(position + 1);
        if (type != 4 /* INTERFACE */ ) {
          // エラー
          SxLog.w(String.format("%d is not Interface at %d", type, position));
          break;
        }
        
        // 対応するインターフェースを追加する。
        int index = buff.get(position + 2);
        boolean find = false;
        SxuptpInterface intf;
        Integer key;
        for (int i = 0; i < intfCount; i++) {
          intf = this.interfaceList.get(i);
          if (intf.getInterfaceNumber() == index) {
            // interfaceを追加
            find = true;
            intf.setDescriptor(buff);
            // Keys are positions in interfaceList, not interface numbers, and the first entry
            // stored for a key wins.
            key = i;
            if (!this.children.containsKey(key)) {
              this.children.put(key, intf);
            }
            break;
          }
        }
        // 対応するinterfaceが無い、見つからなかったときは読み飛ばす
        if (!find) {
          intf = new SxuptpInterface(null, null, null, false, false, null);
          intf.setDescriptor(buff);
        }
      }
    }
  }
}
