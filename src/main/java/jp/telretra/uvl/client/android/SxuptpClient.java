/*
 * Listens on a UDP port for connection request packets and passes each valid one to registered
 * listeners. openPort must succeed before run starts on a thread. run reads datagrams until
 * closePort clears the running flag, a receive error occurs, or five timeouts or rejected packets
 * come in a row. run then closes the socket itself, so openPort is needed again before the next
 * run.
 */
package jp.telretra.uvl.client.android;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * SxuptpClient
 */
class SxuptpClient implements Runnable{

  private DatagramSocket socket;
  private volatile boolean isExecuteRun;
  private ArrayList<SxuptpConnectionListener> listeners;

  SxuptpClient() {
    this.socket = null;
    this.isExecuteRun = false;
    listeners = new ArrayList<>();
    return;
  }

  @Override
  protected void finalize() throws Throwable {

    listeners.clear();

    super.finalize();
    return;
  }

  /**
   * A listener equal to one already registered is not added twice.
   */
  void setConnectionListener(SxuptpConnectionListener l) {
    if(!listeners.contains(l)) {
      listeners.add(l);
    }
  }

  void closePort() {

    SxLog.i("closePort");
    // While run is active, only the flag is cleared. The loop notices it between receives, which
    // can take up to the 5 second timeout, and closes the socket there.
    if (isExecuteRun) {
      // 受信スレッド動作中は、スレッドを閉じるだけ
      // ここではポートを閉じさせない(port closeはrun内で閉じさせる)
      this.isExecuteRun = false;
    } else {
      if (this.socket != null) {
        this.socket.close();
        this.socket = null;
      }
    }
    return;
  }

  /**
   * Returns false both on a socket error and when a socket is already open.
   */
  boolean openPort(int port) {
    boolean res = false;

    if (this.socket == null) {
      try {
        this.socket = new DatagramSocket(port);
        res = true;
      } catch (SocketException ex) {
        SxLog.e("Error open port:" + ex.getMessage());
        this.socket = null;
        res = false;
      }
    }

    return res;
  }

  @Override
  public void run() {

    byte[] buff = new byte[2048];
    this.isExecuteRun = true;
    int retryCount = 0;

    try {
      DatagramPacket packet = new DatagramPacket(buff, buff.length);
      this.socket.setSoTimeout(5000);
      // retryCount counts consecutive timeouts and non-request packets, and each valid request
      // resets it, so five failures in a row end the loop.
      while(this.isExecuteRun && retryCount < 5 /* max retry count */) {
        try {
          Thread.sleep(1);
          if (!this.isExecuteRun) {
            break;
          }
          this.socket.receive(packet);
        } catch (SocketTimeoutException ex) {
          retryCount++;
          SxLog.w(String.format("receive timeout %d times", retryCount));
          continue;
        } catch (InterruptedException | IOException ex) {
          // receive thread terminated.
          break;
        }

        if (packet.getLength() <= 0) {
          // ignore empty packet(?)
          continue;
        }
        // The request copies the first 64 bytes, so reusing buff for the next receive leaves it
        // unchanged.
        SxuptpConnectionRequest request = new SxuptpConnectionRequest(buff);
        if(10504 != request.getMagicNumber()) {
          SxLog.w(String.format("Not configuration packet:%d", request.getMagicNumber()));
          retryCount++;
          continue;
        }
        retryCount = 0;

        int count = listeners.size();
        // Listeners run in registration order on this receiving thread.
        for (int i=0; i<count; i++) {
          SxuptpConnectionListener listener = listeners.get(i);
          listener.connectionRequested(request);
        }
      }
      this.isExecuteRun = false;
    } catch (SocketException ex) {
      // receive thread terminated.
      // nothing to do
    }
    this.socket.close();
    this.socket = null;
    return;
  }
}
