/*
 * Multicasts a disconnection request (message 0x0001) for a device, then waits on the same socket
 * for replies and reports each outcome through the callback. Only replies with condition 0x06 and
 * the expected magic are decoded. Their message id sets two flags that steer the idle path:
 * timeoutEnabled ends the wait when no packet arrives within the information's timeout, and
 * autoDisconnectEnabled, switched on by a 0x09 reply, polls that host with 0x0a about once a
 * second for its remaining time. Send or receive failures and timeouts are reported as message
 * 0xffff, and refusals and other final replies end the loop.
 */
package jp.telretra.uvl.client.android;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

class DisconnectionRequestSender implements Runnable {
	private WeakReference<DisconnectionRequestCallback> manager;
	private DisconnectionRequestInformation sendInformation;
	private UdpController currentConnection;
	private volatile Boolean exitRequestRoutine;
	private Boolean runningRequestRoutine;
	/**
	 * Destination port for the multicast request.
	 */
	private char protocolPort = 0x4c55;
	/**
	 * A reply is decoded only when its magic number equals this value.
	 */
	private char protocolMagic = 0x9506;
	private Boolean timeoutEnabled;
	private Boolean autoDisconnectEnabled;
	/**
	 * Zero makes the first remaining-time query go out on the first idle pass.
	 */
	private long lastAskedTime;

	DisconnectionRequestSender(DisconnectionRequestInformation drInfo, DisconnectionRequestCallback parent) {
		manager = new WeakReference<DisconnectionRequestCallback>(parent);
		sendInformation = drInfo;
		currentConnection = drInfo.getSocket();
		exitRequestRoutine = false;
		// Running from here, as its thread is started at once: a request arriving meanwhile finds it busy.
		runningRequestRoutine = true;
	}

	void stopRoutine() {
		exitRequestRoutine = true;
	}

	Boolean isRunningRoutine() {
		return runningRequestRoutine;
	}

	UdpController getSocket() {
		return currentConnection;
	}

	@Override
	public void run() {
		SxLog.d("start RequestSender Routine");
		
		byte[] buffer = new byte[1600];
		DatagramPacket dgram = new DatagramPacket(buffer, buffer.length);
		UdpHostInfomation host = new UdpHostInfomation();
		DisconnectionRequestInformation drInfo = sendInformation;
		runningRequestRoutine = true;
		timeoutEnabled = true;
		autoDisconnectEnabled = false;
		{
			UdpController socket = currentConnection;
			lastAskedTime = 0;
			drInfo.setMessageId((char)0x0001);
			ByteBuffer packet = DisconnectionRequest.createPacket(drInfo, drInfo.getMessageId(), 0, null);
			try {
				// マルチキャストで切断要求を送信
				if (!socket.sendData(packet.array(), DisconnectionRequest.protocolGroup, protocolPort)) {
					// A send that reports failure closes the socket and is reported as 0xffff
					// below.
					exitRequestRoutine = true;
					socket.close();
				}	
			} catch (Exception ex){
				SxLog.e(ex.getMessage());
				exitRequestRoutine = true;
			}
			if (!exitRequestRoutine) {
				// Reset after every packet received, so the timeout counts from the last packet,
				// not from the request.
				long startTime = System.currentTimeMillis();
				while(!exitRequestRoutine) {
					int ret = 0;
					try {
						ret = socket.recvData(dgram, host);
					} catch (SocketTimeoutException e1) {
						
					} catch (Exception e1) {
						exitRequestRoutine = true;
						drInfo.setMessageId((char)0xffff);
						onReceive(drInfo);
						continue;
					}
					if (exitRequestRoutine) break;
					if (ret <= 0) {
						if (this.timeoutEnabled) {
							checkTimeout(startTime);
						}
						if (this.autoDisconnectEnabled) {
							checkRemainingTime();
						}
						continue;
					}
					DisconnectionRequestBlock drb = new DisconnectionRequestBlock(buffer);
					// Other packets are ignored but still reset the timeout clock below.
					if ((drb.conditionNumber() == 0x06) && (drb.magicNumber() == protocolMagic)) {
						// The analyzer returns false for final replies, which stops the loop.
						exitRequestRoutine = !analyzePacketFromTarget(drb, host, drInfo);
					}
					startTime = System.currentTimeMillis();
				}
				// Cleared only after the loop, so isRunningRoutine stays true while replies are
				// awaited.
				runningRequestRoutine = false;
				SxLog.d("Sender Routine stoped!!!");
			} else {
				drInfo.setMessageId((char)0xffff);
				onReceive(drInfo);
				runningRequestRoutine = false;
			}
		}
	}

	private void onReceive(DisconnectionRequestInformation drInfo) {
		DisconnectionRequestCallback parent = manager.get();
		if (parent != null) {
			parent.onReceive(drInfo);
		}
	}

	/**
	 * With a timeout of 3000 ms, a silence of 3001 ms reports 0xffff and stops; a timeout of zero
	 * or less never fires.
	 */
	private void checkTimeout(long startTime) {
		long pass = System.currentTimeMillis() - startTime;
		int requestTimeout = sendInformation.getTimeout();
		if ((requestTimeout > 0) && (requestTimeout < pass)) {
			sendInformation.setMessageId((char)0xffff);
			onReceive(sendInformation);
			exitRequestRoutine = true;
		}
	}

	private void checkRemainingTime() {
		long current = System.currentTimeMillis();
		// Strictly more than 1000 ms must pass between queries.
		if (current - lastAskedTime > 1000L) {
			lastAskedTime = current;
			ByteBuffer packet = DisconnectionRequest.createPacket(sendInformation, (char)0x0a, 0, null);
			try {
				UdpController socket = sendInformation.getSocket();
				// Uses the address and port recorded from the 0x09 reply that enabled polling; a
				// failed send reports 0xffff and stops.
				socket.sendData(packet.array(), sendInformation.getHostIpAddress().getHostAddress(), sendInformation.getHostPort());
			} catch (Exception e) {
				sendInformation.setMessageId((char)0xffff);
				onReceive(sendInformation);
				exitRequestRoutine = true;
			}
		}
	}

	/**
	 * Returns false when the loop should end. Every reply's id becomes the information's message
	 * id, and all but 0x07 and 0x09 are then passed to the callback.
	 */
	private Boolean analyzePacketFromTarget(DisconnectionRequestBlock drb, UdpHostInfomation host, DisconnectionRequestInformation drInfo) {
		Boolean ret = true;

		Boolean notification = true;
		switch (drb.messageId()) {
		case 0x07:	// 自動開放機能
			drInfo.setHostName(drb.hostName());
			drInfo.setHostIpAddress(host.hostAddress);
			drInfo.setHostPort(host.port);
			notification = false;
			autoDisconnectEnabled = false;
			break;
		// Acceptance stops both the timeout and polling but keeps listening, so a later reply can
		// still arrive.
		case 0x03:	// 開放要求受諾
			autoDisconnectEnabled = false;
			timeoutEnabled = false;
			break;
		// Records the host and its remaining time, and switches from the reply timeout to polling.
		case 0x09:
			drInfo.setHostName(drb.hostName());
			drInfo.setHostIpAddress(host.hostAddress);
			drInfo.setHostPort(host.port);
			drInfo.setRemainingTime(drb.remainingTime());
			notification = false;
			timeoutEnabled = false;
			autoDisconnectEnabled = true;
			break;
		case 0x04:	// 開放拒否
			ret = false;
			autoDisconnectEnabled = false;
			timeoutEnabled = false;
			break;
		case 0x05:	// 開放済み
			ret = false;
			autoDisconnectEnabled = false;
			timeoutEnabled = false;
			break;
		case 0x08:	// 使用中
			ret = false;
			autoDisconnectEnabled = false;
			timeoutEnabled = false;
			break;
		case 0x06:	// 未知のコンピュータ
			ret = false;
			autoDisconnectEnabled = false;
			timeoutEnabled = false;
			break;
		// Answer to a poll: only the remaining time is updated before the callback sees it.
		case 0x0b:
			drInfo.setRemainingTime(drb.remainingTime());
			break;
		case (char)0xFFFF:
			ret = false;
			autoDisconnectEnabled = false;
			timeoutEnabled = false;
			break;
		default:
			break;
		}
		drInfo.setMessageId(drb.messageId());
		if (notification) {
			onReceive(drInfo);
		}
		return ret;
	}
	
}
