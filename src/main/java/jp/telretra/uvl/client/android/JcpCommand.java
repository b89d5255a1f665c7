/*
 * Builds the text-plus-binary command frames for listing, connecting and disconnecting USB devices
 * on a JCP server and hands them to one JcpProtocol, which runs the UDP exchange and leaves the
 * reply in its recvdata field. Each command method fills an 80-byte buffer, calls sendJcpPacket,
 * then reads recvdata at once, before a later call replaces it. The local IPv4 address kept here
 * goes into every connect and disconnect frame, so setMyIpAddress should run before those calls;
 * until then 0 is sent. Server discovery and the rule number pass straight through to the protocol
 * object.
 */
package jp.telretra.uvl.client.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

class JcpCommand {
	private JcpProtocol jcpprotocol = null;

	/**
	 * Own IPv4 address as an int, written big-endian (ByteBuffer's default order) into connect and
	 * disconnect frames.
	 */
	private int myipaddress = 0;

	/**
	コンストラクタ
	*/
	JcpCommand()
	{
		jcpprotocol = new JcpProtocol();
	}

	/**
	サーバー情報の取得
	@param ipaddress サーバーのIPアドレス(int)
	@return サーバー情報(JcpServer)
	 */
	JcpServer getServerInfo(int ipaddress)
	{
		JcpServer jcpserver = null;
		// An address of 0 counts as unset and yields null without sending anything.
		if (ipaddress == 0) return jcpserver;

		jcpserver =  jcpprotocol.sendSearchPacket(ipaddress);

		return jcpserver;
	}

	/**
	サーバーリストの取得
	@return 成功すれば サーバー数を返す
	        失敗すれば -1を返す
	*/
	int getServerList(List<Integer> broadcasts, List<JcpServer> jcpservers)
	{
		int result = -1;

		if (jcpservers == null) {
			return result;
		}

		result = jcpprotocol.getSearchServers(broadcasts, jcpservers);

		return result;
	}

	/**
	デバイスリストの取得
	@param jcpserver サーバー情報(JcpServer)
	@param jcpdevices デバイス情報リスト(JcpUsbDevice)
	@return 成功すれば デバイス数を返す
	        失敗すれば -1を返す
	*/
	int getDeviceList(JcpServer jcpserver, List<JcpUsbDevice> jcpdevices)
	{
		int datasize = -1;

		if ( jcpserver == null || jcpdevices == null ) return datasize;

		// The whole 80-byte backing array is sent, so unused tail bytes stay zero; the packet
		// builder in JcpProtocol reserves exactly 80 command bytes plus 8 header bytes, so a
		// longer command would not fit.
		ByteBuffer command = ByteBuffer.allocate( 80 );

		byte[] buf;
		buf = JcpCommon.toByteArray("GET USB_DEVICE_LIST");
		command.put(buf);

		datasize = jcpprotocol.sendJcpPacket(jcpserver.ipaddress, command.array(), null, 0);
		// A 0 or -1 from sendJcpPacket is returned unchanged; only a positive value means recvdata
		// holds a reply to parse.
		if ( datasize > 0 ){
			//デバイス情報の読込
			datasize = JcpUsbDevice.getJcpUsbDevice( jcpprotocol.recvdata, jcpdevices );
		}

		return datasize;
	}

	/**
	デバイスの接続
	@param jcpserver サーバー情報(JcpServer)
	@param jcpdevice デバイス情報(JcpUsbDevice)
	@param isEncryption 暗号化
	@return 成功ならば 0を返す
	        失敗ならば -1を返す
	*/
	int connectDevice(JcpServer jcpserver, JcpUsbDevice jcpdevice, boolean isEncryption) {
		int result = 0;

		if (jcpserver == null) return -1;	//サーバーがNULL
		if (jcpdevice == null) return -1;	//デバイスがNULL

		ByteBuffer command = ByteBuffer.allocate(80);

		byte[] buf;
		// Frame: 21 ASCII bytes, bytes 1 and 6, the 6-byte server MAC, the 4-byte own IP, the port
		// name, then a 0; e.g. a 10-byte port name fills 44 of the 80 bytes before any extension.
		buf = JcpCommon.toByteArray("EXEC SCANNER CONNECT:");
		command.put(buf);
		command.put((byte) 1);
		command.put((byte) 6);
		command.put(jcpserver.ethernet);
		command.putInt(myipaddress);
		command.put(jcpdevice.portname);
		command.put((byte) 0);

		// 拡張コマンドチェック
		byte[] version = new byte[10];
		// version stays all zero when the server reported no version text, so such servers take
		// the non-extended path; an unparsable version reads as 1.0.0.
		jcpserver.toJcpVersion(version, version.length);

		boolean isExpanded = false;
		// Extended fields need version 2.2 or later: 3.0 passes the first test, 2.2 and 2.5 the
		// second, 2.1 neither.
		if (version[0] > 2) {
			isExpanded = true;
		} else if (version[0] == 2 && version[1] >= 2) {
			isExpanded = true;
		}

		// The extension appends port 19540, a flag byte (bit 0 encryption requested, bit 1 server
		// has SKA) and, only with SKA, the SKA port narrowed to 16 bits.
		if (isExpanded) { // バージョンが2.2以上
			// 暗号ポート
			short port = 19540;
			command.putShort(port);
			// 暗号化フラグ
			byte flag = 0x00;
			if (isEncryption) flag |= 0x01;

			if (jcpserver.hasSka()) {
				flag |= 0x02;
				command.put(flag);

				//SKA暗号化ポート
				port = Integer.valueOf(SxKeepAlive.SKA_PORT).shortValue();
				command.putShort(port);
			} else {
				command.put(flag);
			}
		}

		byte[] data = new byte[JcpProtocol.JCP_SEND_DATASIZE];

		result = jcpprotocol.sendJcpPacket(jcpserver.ipaddress, command.array(), data, data.length);

		int length = 0;
		// Only the reply text before the first 0 byte is compared; anything other than er, ng or
		// deny, in any letter case, counts as success, an empty reply included.
		if (result > 0) {
			for (int i = 0; i < jcpprotocol.recvdata.length; ++i) {
				if (jcpprotocol.recvdata[i] == 0) { break; } else { ++length; }
			}
			String recvstr = JcpCommon.byteToString(jcpprotocol.recvdata, 0, length);

			boolean ok = false;
			if (recvstr.compareToIgnoreCase("er") != 0) {
				if (recvstr.compareToIgnoreCase("ng") != 0) {
					if (recvstr.compareToIgnoreCase("deny") != 0) {
						ok = true;
					}
				}
			}
			return (ok) ? 0 : -1;
		}

		return -1;
	}
	/**
	 * Same frame as the overload above, but the caller supplies address, MAC, port name and
	 * whether the server takes the extended fields, so no version check is made here.
	 */
	int connectDevice(int ipAddress, byte[] ethernet, byte[] portName, boolean isExpanded, boolean hasSka, boolean isEncryption) {
		int result = 0;

		ByteBuffer command = ByteBuffer.allocate(80);

		byte[] buf;
		buf = JcpCommon.toByteArray("EXEC SCANNER CONNECT:");
		command.put(buf);
		command.put((byte) 1);
		command.put((byte) 6);
		command.put(ethernet);
		command.putInt(myipaddress);
		command.put(portName);
		command.put((byte) 0);


		if (isExpanded) { // 拡張コマンド対応
			// 暗号ポート
			short port = 19540;
			command.putShort(port);
			// 暗号化フラグ
			byte flag = 0x00;
			if (isEncryption) flag |= 0x01;

			if (hasSka) {
				flag |= 0x02;
				command.put(flag);

				//SKA暗号化ポート
				port = Integer.valueOf(SxKeepAlive.SKA_PORT).shortValue();
				command.putShort(port);
			} else {
				command.put(flag);
			}
		}

		byte[] data = new byte[JcpProtocol.JCP_SEND_DATASIZE];

		result = jcpprotocol.sendJcpPacket(ipAddress, command.array(), data, data.length);

		int length = 0;
		if (result > 0) {
			for (int i = 0; i < jcpprotocol.recvdata.length; ++i) {
				if (jcpprotocol.recvdata[i] == 0) { break; } else { ++length; }
			}
			String recvstr = JcpCommon.byteToString(jcpprotocol.recvdata, 0, length);

			boolean ok = false;
			if (recvstr.compareToIgnoreCase("er") != 0) {
				if (recvstr.compareToIgnoreCase("ng") != 0) {
					if (recvstr.compareToIgnoreCase("deny") != 0) {
						ok = true;
					}
				}
			}
			return (ok) ? 0 : -1;
		}

		return -1;
	}

	/**
	デバイスの切断
	@param jcpserver サーバー情報(JcpServer)
	@param jcpdevice デバイス情報(JcpUsbDevice)
	@return 成功ならば 0を返す
	        失敗ならば -1を返す
	*/
	int disconnectDevice(JcpServer jcpserver, JcpUsbDevice jcpdevice)
	{
		int result = -1;

		if (jcpserver == null) return result;	//サーバーがNULL
		if (jcpdevice == null) return result;	//デバイスがNULL

		ByteBuffer command = ByteBuffer.allocate( 80 );

		byte[] buf;
		buf = JcpCommon.toByteArray("EXEC SCANNER DISCONNECT:");
		command.put(buf);
		command.put((byte) 1);
		command.put((byte) 6);
		command.put(jcpserver.ethernet);
		command.putInt(myipaddress);
		command.put(jcpdevice.portname);
		((Buffer) command).flip();

		byte[] data = new byte[JcpProtocol.JCP_SEND_DATASIZE];

		result = jcpprotocol.sendJcpPacket(jcpserver.ipaddress, command.array(), data, data.length);

		int length = 0;
		// Results: 0 on success and also when the exchange itself failed, -2 for an er reply, -3
		// for ng; a deny reply counts as success here.
		if(result>0) {
			for(int i = 0; i < jcpprotocol.recvdata.length; ++i) {
				if(jcpprotocol.recvdata[i] == 0) {
					break;
				} else {
					++length;
				}
			}
			String recvstr = JcpCommon.byteToString(jcpprotocol.recvdata, 0, length);
			result = 0;
			if (recvstr.compareToIgnoreCase("er") == 0) {
				result = -2;
			} else if(recvstr.compareToIgnoreCase("ng") == 0) {
				result = -3;
			}
		} else {
			result = 0;
		}

		return result;
	}

	/**
	 * Caller-supplied variant of the disconnect above, with the same frame and return codes.
	 */
	int disconnectDevice(int ipAddress, byte[] ethernet, byte[] portName)
	{
		int result = 0;

		ByteBuffer command = ByteBuffer.allocate(80);

		byte[] buf;
		buf = JcpCommon.toByteArray("EXEC SCANNER DISCONNECT:");
		command.put(buf);
		command.put((byte) 1);
		command.put((byte) 6);
		command.put(ethernet);
		command.putInt(myipaddress);
		command.put(portName);
		((Buffer) command).flip();

		byte[] data = new byte[JcpProtocol.JCP_SEND_DATASIZE];

		result = jcpprotocol.sendJcpPacket(ipAddress, command.array(), data, data.length);

		int length = 0;
		if (result > 0) {
			for (int i = 0; i < jcpprotocol.recvdata.length; ++i) {
				if (jcpprotocol.recvdata[i] == 0) {
					break;
				} else {
					++length;
				}
			}
			String recvstr = JcpCommon.byteToString(jcpprotocol.recvdata, 0, length);
			result = 0;
			if (recvstr.compareToIgnoreCase("er") == 0) {
				result = -2;
			} else if (recvstr.compareToIgnoreCase("ng") == 0){
				result = -3;
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	デバイスステータスの取得を行う
	@return 0:状態不明 1:応答あり -1:デバイスなし
	*/
	int getDeviceStatus()
	{
		return 1;
	}

	boolean setRuleNumber(int rule) {
		// Only the upper bound is checked; the protocol keeps the low 16 bits, so 65535 is stored
		// as short -1 and a negative rule passes through truncated.
		if (rule > 65535) return false;
		jcpprotocol.setJcpRuleNumber(rule);
		return true;
	}

	boolean setMyIpAddress(int myipaddress) {
		this.myipaddress = myipaddress;
		return true;
	}

	int getMyIpAddress() { return this.myipaddress; }
}
