/*
 * Sends a datagram to an IPv4 address given as an int and waits for one reply in a reusable
 * 65535-byte buffer, reporting failures as negative codes instead of exceptions. The socket is
 * created by the first send and reused, and the timeout passed to each send also governs the next
 * receive.
 */
package jp.telretra.uvl.client.android;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * UDP通信を行う
 */
class UdpSocket
{
	/**
	 * コンストラクタ
	 */
	public UdpSocket() {
		recvbuffer = new byte[BUFFER_SIZE];
	}


	/**
	 * ソケットのクローズ
	 */
	public void closePacket() {
		if (this.socket != null) {
			this.socket.close();
		}
	}
	
	
	/**
	 * パケットの送信
	 * @param ipaddress 送信IPアドレス
	 * @param portno 送信ポートNO
	 * @param timeout タイムアウト（ミリ秒）
	 * @param buffer 送信バイト配列
	 * @return 実行結果
	 */
	public int sendPacket(int ipaddress, int portno, int timeout, byte[] buffer) {
		// Returns the sent length, -1 on an I/O failure, -2 on a socket failure and -3 when the
		// host cannot be resolved.
		int result = -3;
		try {
			String address = JcpCommon.toIpAddress(ipaddress, false);
			InetSocketAddress socketaddr = new InetSocketAddress(address, portno);
			DatagramPacket sendPacket = new DatagramPacket(buffer, 0, buffer.length, socketaddr);
	
			if (this.socket == null) {
				this.socket = new DatagramSocket();
			}
			this.socket.setSoTimeout(timeout);
			this.socket.send(sendPacket);
			result = sendPacket.getLength();
		} catch (UnknownHostException e) {
		} catch (SocketException e) {
			result = -2;
		} catch (IOException e) {
			result = -1;
		}
		return result;
	}
	
	
	/**
	 * パケットの受信
	 * @return 実行結果
	 */
	public int recvPacket() {
		// -3 means the receive timed out; calling this before any send leaves socket null, and the
		// resulting exception gives -4.
		int result = -3;
		try {
			DatagramPacket recvPacket = new DatagramPacket(this.recvbuffer, this.recvbuffer.length);
	
			this.socket.receive(recvPacket);
			result = recvPacket.getLength();
		} catch (SocketTimeoutException e) {
			// タイムアウト (素通)
		} catch (SocketException e) {
			result = -2;
		} catch (IOException e) {
			result = -1;
		} catch (Exception e) {
			result = -4;
		}
		return result;
	}
	
	
	/**
	 * パケットの送受信
	 * @param ipaddress 送信IPアドレス
	 * @param portno 送信ポートNO
	 * @param timeout タイムアウト（ミリ秒）
	 * @param buffer 送信バイト配列
	 * @return 受信サイズ（失敗時は0）
	 */
	public int sendandrecvPacket(int ipaddress, int portno, int timeout, byte[] buffer) {
		// Any failure or timeout returns 0, e.g. a receive timeout yields -3 from recvPacket and
		// leaves received at 0.
		int received = 0;
		int result = this.sendPacket(ipaddress, portno, timeout, buffer);
		if (result >= 0) {
			result = recvPacket();
			if (result >= 0) {
				received = result;
			}
		}
		return received;
	}
	
	
	//以下メンバ定義
	private static final int BUFFER_SIZE = (1024 * 64 - 1);
	public byte[] recvbuffer = null;
	public DatagramSocket socket = null;
}
