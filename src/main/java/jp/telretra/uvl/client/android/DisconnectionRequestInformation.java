/*
 * Carries every detail of one disconnection request: the socket it travels on, the peer's host
 * name, address and port, the message id, the server's MAC and IP address, and the device's
 * location, name, PID and VID. It also holds a remaining time in seconds and a reply timeout in
 * milliseconds. It is built either from a parsed DisconnectionRequestBlock or from a device and
 * server pair, then bound to a socket and handed to the sender and receiver threads. Those threads
 * rewrite its message id and remaining time before passing it to their callback.
 */
package jp.telretra.uvl.client.android;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * 切断要求情報
 * コンテキストデータとしても使用する
 */
public class DisconnectionRequestInformation {
	private UdpController sendSocket = null; // パケットの送信に使用したソケット
	private String hostName = "";            // パケットを送信してきたホスト側のホスト名
	private char hostPort = (char)0;         // パケットを送信してきたホスト側のポート番号
	private char msgId;                      // パケットのメッセージクラス
	private InetAddress hostAddr;			 // パケットを送信してきたコンピュータのIPアドレス
	private byte[] macaddr;                  // USBデバイスが接続されているコンピュータのMac Address
	private InetAddress udsAddr;             // USBデバイスが接続されているコンピュータのIPアドレス
	private byte[] devLocation;              // USBデバイスの場所情報
	private String devName;                  // USBデバイスの名前
	private char devPid;                     // USBデバイスのPID
	private char devVid;                     // USBデバイスのVID
	/**
	 * Seconds; the receiver counts it down once per elapsed second.
	 */
	private int remaining;                   // 残り時間
	/**
	 * Milliseconds; the sender treats zero or less as no reply timeout.
	 */
	private int timeout;                     // 応答タイムアウト時間



	static InetAddress ipToObject(int addrInInt) {
		byte bytes[] = {(byte)((addrInInt>>24)&0xff), (byte)((addrInInt>>16)&0xff), (byte)((addrInInt>>8)&0xff), (byte)(addrInInt&0xff)};
		InetAddress address = null;
		try {
			address = InetAddress.getByAddress(bytes);
		} catch (Exception e) {
		}
		return address;
	}

	/**
	 * A null block yields message id 0xffff, an empty name, zero PID and VID and null addresses.
	 * Either way the socket, host name, port and timeout keep their defaults, so callers set them
	 * afterwards.
	 */
	public DisconnectionRequestInformation(DisconnectionRequestBlock drb) {
		msgId = (drb != null ? drb.messageId() : 0xffff);
		hostAddr = (drb != null ? drb.hostAddress() : null);
		macaddr = (drb != null ? drb.udsEthernet() : null);
		udsAddr = (drb != null ? drb.udsIpAddress() : null);
		if (drb != null) {
			byte[] loc = drb.location();
			// The location is copied into a new array rather than kept by reference.
			devLocation = new byte[loc.length];
			for(int i=0; i<loc.length; i++) {
				devLocation[i] = loc[i];
			}
		} else {
			devLocation = null;
		}
		devName = (drb != null ? drb.deviceName() : "");
		devPid = (char)(drb != null ? drb.devicePid() : 0);
		devVid = (char)(drb != null ? drb.deviceVid() : 0);
		remaining = 0;
	}

	/**
	 * The message id is always 0xffff here; the host address comes from the IP the device uses,
	 * and the location from interface 0 only.
	 */
	DisconnectionRequestInformation(SxUsbDevice device, SxServer server) {
		msgId = (char)0xffff;
		hostAddr = (device != null ? ipToObject(device.getUseIpAddress()) : null);
		macaddr = (server != null ? server.getEthernetAddress() : null);
		udsAddr = (server != null ? ipToObject(server.getIpAddress()) : null);
		SxUsbInterface intf = (device != null ? device.getInterface(0) : null);
		if (intf != null) {
			char[] loc = intf.getDeviceLocation();
			devLocation = new byte[loc.length];
			for(int i=0; i<loc.length; i++) {
				// Each char keeps only its low byte, so 0x0102 becomes 0x02.
				devLocation[i] = (byte)loc[i];
			}
		} else {
			devLocation = null;
		}
		devName = (device != null ? device.getDeviceName() : "");
		devPid = (char)(device != null ? device.getProductId() : 0);
		devVid = (char)(device != null ? device.getVendorId() : 0);
		remaining = 0;
	}

	/**
	 * Copies every field except the timeout; the MAC arrives through its getter as a fresh copy,
	 * while the location array is the same one the source holds.
	 */
	void updateInformation(DisconnectionRequestInformation drInfo) {
		sendSocket = drInfo.getSocket();
		hostName = drInfo.getHostName();
		hostPort = drInfo.getHostPort();
		msgId = drInfo.getMessageId();
		hostAddr = drInfo.getHostIpAddress();
		macaddr = drInfo.getUdsNodeAddress();
		udsAddr = drInfo.getUdsIpAddress();
		devLocation = drInfo.getDeviceLocation();
		devName = drInfo.getDeviceName();
		devVid = drInfo.getDeviceVid();
		devPid = drInfo.getDevicePid();
		remaining = drInfo.getRemainingTime();
	}

	void bindSocket(UdpController socket) {
		sendSocket = socket;
	}

	UdpController getSocket() {
		return sendSocket;
	}

	public char getMessageId() {
		return msgId;
	}

	void setMessageId(char messageId) {
		msgId = messageId;
	}

	public InetAddress getHostIpAddress() {
		return hostAddr;
	}

	void setHostIpAddress(InetAddress address) {
		hostAddr = address;
	}

	public String getHostName() {
		return hostName;
	}

	void setHostName(String name) {
		hostName = name;
	}

	char getHostPort() {
		return hostPort;
	}

	void setHostPort(char port) {
		hostPort = port;
	}


	public byte[] getUdsNodeAddress() {
		// Returns a copy so callers cannot change the stored address.
		return (macaddr == null ? null : Arrays.copyOf(macaddr, macaddr.length));
	}

	void setUdsNodeAddress(byte[] address) {
		if (address != null) {
			macaddr = Arrays.copyOf(address, address.length);
		} else {
			macaddr = null;
		}
	}

	public InetAddress getUdsIpAddress() {
		return udsAddr;
	}

	void setUdsIpAddress(InetAddress address) {
		udsAddr = address;
	}


	public String getDeviceName() {
		return devName;
	}

	void setDeviceName(String name) {
		devName = name;
	}

	public char getDeviceVid() {
		return devVid;
	}

	void setDeviceVid(char vid) {
		devVid = vid;
	}

	public char getDevicePid() {
		return devPid;
	}

	void setDevicePid(char pid) {
		devPid = pid;
	}

	void setDeviceLocation(byte[] loc) {
		// loc must not be null, since its length is read before copying.
		devLocation = Arrays.copyOf(loc, loc.length);
	}

	public byte[] getDeviceLocation() {
		// Unlike the MAC getter, this returns the stored array itself.
		return devLocation;
	}

	public int getRemainingTime() {
		return remaining;
	}

	void setRemainingTime(int time) {
		remaining = time;
	}

	int getTimeout() {
		return timeout;
	}
	
	void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
