/*
 * Listens, on the socket already bound to the request information, for packets from one host
 * address and port, and serves that host. A remaining-time query (0x0a) is answered with a 0x0b
 * reply carrying the current countdown, and a client disconnection (0x02) is passed to the
 * callback and ends the loop. Whenever a receive times out or returns nothing, the countdown
 * advances once per whole elapsed second, and at zero the callback's autoDisconnectionFired is
 * called. stopRoutine only sets a flag, which the loop reads after each receive returns.
 */
package jp.telretra.uvl.client.android;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * 切断要求メッセージの受信を行うクラス
 */
class DisconnectionRequestReceiver implements Runnable {	
	/**
	 * Held weakly, so callbacks are skipped once the parent has been collected.
	 */
	private WeakReference<DisconnectionRequestCallback> manager;
	private DisconnectionRequestInformation recvInformation;
	/**
	 * Whole seconds already reported; since it starts at 0, the first report comes after one full
	 * second.
	 */
	private int passingTime;
	private UdpController currentConnection;
	private char hostPort;
	private String hostAddress;

	private volatile Boolean exitRequestRoutine;
	private Boolean runningRequestRoutine;
	/**
	 * Initial countdown in seconds; it stays fixed, and each update subtracts the total elapsed
	 * seconds from it.
	 */
	private int remainingTime;

	DisconnectionRequestReceiver(DisconnectionRequestInformation drInfo, DisconnectionRequestCallback parent) {
		manager = new WeakReference<DisconnectionRequestCallback>(parent);
		recvInformation = drInfo;
		passingTime = 0;
		currentConnection = drInfo.getSocket();
		hostPort = drInfo.getHostPort();
		// The information must already carry a host address, or this throws NullPointerException.
		hostAddress = drInfo.getHostIpAddress().getHostAddress();
		exitRequestRoutine = false;
		// Running from here: its thread is started at once, and the listener may answer before run begins.
		runningRequestRoutine = true;
		remainingTime = drInfo.getRemainingTime();
	}

	void stopRoutine() {
		exitRequestRoutine = true;
	}

	@Override
	public void run() {
		SxLog.d("Start Receve Routine");
		
		byte[] buffer = new byte[1600];
		DatagramPacket dgram = new DatagramPacket(buffer, buffer.length);
		runningRequestRoutine = true;
		UdpController socket = currentConnection;
		UdpHostInfomation host = new UdpHostInfomation();
		long start = System.currentTimeMillis();
		while(!exitRequestRoutine) {
			int retSize = 0;
			try {
				retSize = socket.recvData(dgram, host);
			} catch (SocketTimeoutException e1) {
				// An initial remaining time of zero disables the countdown.
				if (remainingTime > 0) {
					updateRemainingTime(start);
				}
				continue;
			} catch (Exception e1) {
				exitRequestRoutine = true;
				continue;
			}
			// A stop requested while blocked in receive discards the packet just read.
			if (exitRequestRoutine) break;
			if (retSize <= 0) {
				if (remainingTime > 0) {
					updateRemainingTime(start);
				}
				continue;
			}
			// Packets are served only when both the textual address and the port match the host
			// given at construction.
			if ((host.hostAddress.getHostAddress().compareTo(hostAddress) != 0) || (host.port != hostPort)) {
				SxLog.w("Receive other pc from :" + host.hostAddress.getHostAddress() + " port:" + host.port);
				SxLog.w("Connection with :" + hostAddress + " port :" + host.port);
				continue;
			}
			DisconnectionRequestBlock drb = new DisconnectionRequestBlock(buffer);
			DisconnectionRequestInformation recvInfo = new DisconnectionRequestInformation(drb);
			recvInfo.setHostIpAddress(host.hostAddress);
			recvInfo.setHostPort(host.port);
			switch(recvInfo.getMessageId()){
			case 0x0a:	// 残り時間
				// The reply carries the countdown kept in the shared information, not anything
				// taken from the query.
				recvInfo.setRemainingTime(recvInformation.getRemainingTime());
				ByteBuffer packet = DisconnectionRequest.createPacket(recvInfo, (char)0x0b, 0, null);
				try {
					socket.sendData(packet.array(), hostAddress, hostPort);
				} catch (Exception e) {
					exitRequestRoutine = true;
				}
				break;
			case 0x02:	// クライアント側からの切断
				onReceive(recvInfo);
				exitRequestRoutine = true;
				break;
			default:
				break;
			}
		}
		// Cleared so getCurrentInformation returns null once the loop has ended.
		currentConnection = null;
		recvInformation = null;
		runningRequestRoutine = false;
	}

	DisconnectionRequestInformation getCurrentInformation() {
		return recvInformation;
	}

	boolean isRunningRoutine() {
		return runningRequestRoutine.booleanValue();
	}

	private void onReceive(DisconnectionRequestInformation drInfo) {
		DisconnectionRequestCallback parent = manager.get();
		if (parent != null) {
			parent.onReceive(drInfo);
		}
	}

	/**
	 * Example: with 30 s to start and 2.4 s elapsed, sec is 2, so 28 is reported with message id
	 * 0x0a. Once the result reaches zero, autoDisconnectionFired is called again on every later
	 * new second while the loop runs.
	 */
	void updateRemainingTime(long start) {
		int sec = (int)((System.currentTimeMillis() - start) / 1000L);
		if (passingTime != sec) {
			passingTime = sec;
			int remainingTime = Math.max(this.remainingTime - sec, 0);
			recvInformation.setRemainingTime(remainingTime);
			recvInformation.setMessageId((char)0x0a);
			onReceive(recvInformation);
			if (remainingTime == 0) {
				DisconnectionRequestCallback parent = manager.get();
				if (parent != null) {
					parent.autoDisconnectionFired(recvInformation);
				}
			}
		}
	}

}
