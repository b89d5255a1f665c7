/*
 * Wraps one DatagramSocket that sends to a named host and receives with a short timeout, either on
 * a system-chosen port or bound to a given port, optionally joining a multicast group. close
 * releases the socket and isAlive reports whether it is still open. The send and receive methods
 * refuse to run on a missing or closed socket.
 */
package jp.telretra.uvl.client.android;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Enumeration;

class UdpController
{
	//初期値として利用可能ポートを取得させる場合
	UdpController() throws Exception {
		try {
			socket = new DatagramSocket();
			// Receives on this socket give up after 100 ms with SocketTimeoutException.
			socket.setSoTimeout(100);
		} catch (Exception e) {
			throw e;
		}
	}

	//UDPプロトコルの受信待機状態にさせる場合
	// multicastがtrueであれば、マルチキャストアドレスを掴みにいく
	UdpController(int port,Boolean multicast,String address) throws Exception {
		try {
			if (multicast) {
				SxLog.d("create multicast sock:"+port+" address:"+address);
				MulticastSocket mSocket = new MulticastSocket(port);
				socket = mSocket;
				// The group is joined on each network interface that has at least one address, and
				// only when address names a multicast address; otherwise the socket just listens
				// on port.
				if (address != null && InetAddress.getByName(address).isMulticastAddress()) {
					Enumeration<NetworkInterface> intfaces = NetworkInterface.getNetworkInterfaces();
					while (intfaces.hasMoreElements()) {
						NetworkInterface network = intfaces.nextElement();
						Enumeration<InetAddress> addresses = network.getInetAddresses();
						if (addresses.hasMoreElements()) {
							InetSocketAddress mulAddr = new InetSocketAddress(InetAddress.getByName(address),port);
							mSocket.joinGroup(mulAddr,network);
							SxLog.d("join address:"+address);
						}
					}
				}
			} else {
				this.socket = new DatagramSocket(port);
			}

			// The bound socket times out after 10 ms, so recvData throws SocketTimeoutException
			// when nothing arrives.
			this.socket.setSoTimeout(10);

		} catch (Exception e) {
			// On any failure the partly opened socket is closed before the exception is rethrown.
			if (this.socket != null) {
				this.socket.close();
				this.socket = null;
			}
			throw e;
		}

	}

	Boolean isAlive(){
		return ( this.socket != null) ? !this.socket.isClosed() : false;
	}


	void close(){
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}


	// 送信先に送る
	Boolean sendData(byte[] buffer, String address, int port) throws IOException
	{
		if ( address == null || port == 0 || !this.isAlive()) {
			if (address == null) {
				SxLog.i("address == null");
			} else if (port == 0){
				SxLog.i("prot == 0");
			} else {
				SxLog.i("this is not alive()");
			}
			return false;
		}
		SxLog.i("send packet to:"+address+" port:"+port);
		DatagramPacket dgram = new DatagramPacket( buffer , buffer.length, InetAddress.getByName(address),port );
		socket.send(dgram);
		return true;
	}

	// bufferに自分に送られてきたデータを受け取る
	int recvData(byte[] buffer,String offer,UdpHostInfomation host) throws Exception
	{
		if ( this.socket == null || buffer == null || !this.isAlive()) return -1;

		DatagramPacket dgram = new DatagramPacket( buffer,buffer.length );
		if (offer != null) {
			dgram.setAddress(InetAddress.getByName(offer));
		}
		this.socket.receive(dgram);
		if (host != null) {
			host.hostAddress = dgram.getAddress();
			// char is an unsigned 16-bit type, so every port from 0 to 65535 fits.
			host.port = (char)dgram.getPort();
		}
		return dgram.getLength();

    }

	// dgramに自分に送られてきたデータを受け取る
	int recvData(DatagramPacket dgram ,UdpHostInfomation host) throws Exception
	{
		if ( this.socket == null || dgram == null || !this.isAlive()) return -1;

		this.socket.receive(dgram);
		if (host != null) {
			host.hostAddress = dgram.getAddress();
			host.port = (char)dgram.getPort();
		}
		return dgram.getLength();

    }


	private DatagramSocket socket = null;

}
