/*
 * Holds one JCP server's identity as decoded from a search reply: fixed-size byte fields for
 * model, MAC, version text and host name, plus the IP and status words. getJcpServer fills them
 * from fixed offsets, toJcpVersion turns the version text into numeric parts for the 2.2 check in
 * JcpCommand, and hasSka reads a status bit.
 */
package jp.telretra.uvl.client.android;

import java.util.Arrays;

/**
JCPサーバー情報の検出
*/
class JcpServer {
	byte[] ethernet = null;			//サーバーのMACアドレス
	int ipaddress = 0;				//サーバーのIPアドレス
	short status = 0;				//サーバーのステータス b10が1の場合は暗号通信が可能
	byte[] hostname = null;			//サーバーのホスト名

	byte[] modelname = null;		//サーバーの型番
	byte[] jcpversion = null;		//サーバーのUVC-JCPバージョン

	JcpServer() {
		ethernet = new byte[6];
		hostname = new byte[16];
		modelname = new byte[16];
		jcpversion = new byte[10];
	}
	/**
	 * Deep copy: each array is replaced by a copy sized to the source, so the allocations above
	 * are discarded.
	 */
	JcpServer(JcpServer jcpserver) {
		ethernet = new byte[6];
		hostname = new byte[16];
		modelname = new byte[16];
		jcpversion = new byte[10];
		ethernet = Arrays.copyOf(jcpserver.ethernet, jcpserver.ethernet.length);
		ipaddress = jcpserver.ipaddress;
		status = jcpserver.status;
		hostname = Arrays.copyOf(jcpserver.hostname, jcpserver.hostname.length);
		modelname = Arrays.copyOf(jcpserver.modelname, jcpserver.modelname.length);
		jcpversion = Arrays.copyOf(jcpserver.jcpversion, jcpserver.jcpversion.length);
	}

	boolean getJcpServer(byte[] data){
		boolean ret = false;

		if(data == null) return ret;
		if(data.length <= 0) return ret;
		// Fixed offsets: model at 36, MAC at 56, IP at 66, version at 72, status at 82, host name
		// from 116 to 132; multi-byte values take the first byte as most significant.
		if(data.length < 164) return ret;

		int index = 0;

		index += 36;
		System.arraycopy(data, index, modelname, 0, modelname.length);
		index += modelname.length;
		index += 4;

		System.arraycopy(data, index, ethernet, 0, ethernet.length);
		index += ethernet.length;
		index += 4;

		ipaddress = JcpCommon.byteArrayToint(data, index, false);
		index += 4;
		index += 2;

		System.arraycopy(data, index, jcpversion, 0, jcpversion.length);
		index += jcpversion.length;

		status = JcpCommon.byteArrayToshort(data, index, false);
		index += 2;
		index += 32;

		System.arraycopy(data, index, hostname, 0, hostname.length);

		ret = true;
		return ret;
	}

	boolean toJcpVersion(byte[] version, int size) {
		if(version == null)return false;
		if(version.length <= 0) return false;

		int length = 0;
		// The version text ends at the first 0; an empty field returns true and leaves version
		// untouched.
		for(int i=0; i<jcpversion.length && jcpversion[i] != 0; ++i){
			++length;
		}
		if(length == 0) return true;

		String data = JcpCommon.byteToString(jcpversion, 0, length);
		if(data.length() == 0){
			version[0] = 1;
			version[1] = 0;
			version[2] = 0;
			return true;
		}
		// Numbers follow the first space and are split on dots, so a field reading V 2.10.3 yields
		// {2, 10, 3}; no space, no parts or any part outside -128..127 falls back to 1.0.0.
		int n = data.indexOf(' ');
		if(n == -1){
			version[0] = 1;
			version[1] = 0;
			version[2] = 0;
			return true;
		}
		String[] parts = data.substring(n + 1).split("\\.");
		if(parts.length == 0){
			version[0] = 1;
			version[1] = 0;
			version[2] = 0;
			return true;
		}

		byte[] numbers = new byte[parts.length];

		try {
			for(int i=0; i<numbers.length; ++i){
				numbers[i] = Byte.parseByte(parts[i], 10);
			}
		} catch (NumberFormatException e) {
			version[0] = 1;
			version[1] = 0;
			version[2] = 0;
			return true;
		}
		
		// Too few slots returns false with version untouched.
		if(size < numbers.length) return false;
		
		System.arraycopy(numbers, 0, version, 0, numbers.length);

		return true;
	}
	
	boolean hasSka() {
		// Tests mask 0x200 of the status word.
		return (status & 0x200) == 0x200;
	}
}
