/*
 * Lets a client find servers, list their USB devices, and attach or release those devices, all
 * through one shared JcpCommand that the constructor hands to the SxuptpManager and SxKeepAlive.
 * Connect, disconnect and status calls do not trust the caller's SxUsbDevice. Each call looks up
 * the server again, fetches its device list, converts that list and finds the matching entry, and
 * only then acts on the fresh copy. Connecting is passed to SxuptpManager only when that copy has
 * status 1, and disconnecting only when it has status 2. The class also listens for events from
 * the manager and reacts when a device drops.
 */
package jp.telretra.uvl.client.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//-----------------------------------------------------------------------------
// 
// クライアント機能 
// 
//-----------------------------------------------------------------------------
class UvlClient implements SxuptpManagerEventListeber {
	/**
	 * One instance is shared by the manager, the keep-alive and every lookup here, so all of them
	 * use the same rule number and local IP address set through the setters below.
	 */
	private JcpCommand jcpcommand = null;								// ＪＣＰ通信クラス 
	private SxuptpManager sxuptpManager = null;							// 内部通信管理クラス 
	private SxKeepAlive sxkeepalive = null;								// キープアライブ管理クラス 
	private DisconnectionRequest disconnectionRequest = null;

	//-----------------------------------------------------------------------------
	// 仮想化ライブラリ初期化 
	// 
	//-----------------------------------------------------------------------------
	public UvlClient () {
		// バージョン表示 
		Log.d("SXUPTP", "SXUPTP Version 1.1.5");

		// 通信クラス生成 
		jcpcommand = new JcpCommand ();
		// The manager must exist before SxKeepAlive, because the keep-alive takes it as a
		// constructor argument. Registering this object as its listener is what routes
		// onDeviceDisconnected here.
		sxuptpManager = new SxuptpManager (jcpcommand);
		sxuptpManager.setEventListener(this);
		sxkeepalive = new SxKeepAlive (jcpcommand, sxuptpManager);
		disconnectionRequest = new DisconnectionRequest(this);
	}

	/**
	 * Returning the manager as a UsbManager compiles only because SxuptpManager is a UsbManager.
	 */
	UsbManager getUsbManager(){
		return sxuptpManager;
	}

	DisconnectionRequest getDisconnectionRequest() {
		return disconnectionRequest;
	}

	//-----------------------------------------------------------------------------
	// ＪＣＰサーバー取得 
	// パラメータ	
	//	SxServer		sxserver			サーバー情報 
	// 戻り値		
	//	JcpServer		サーバー情報 
	//-----------------------------------------------------------------------------
	private JcpServer getJCPServer (SxServer sxserver) {
		// A null sxserver gives null without a lookup. Otherwise the server is found by its
		// ipaddress alone.
		JcpServer jcpserver = null;
		if (sxserver != null) {
			// 指定のＩＰアドレスで検索 
			jcpserver = jcpcommand.getServerInfo(sxserver.ipaddress);
		}
		return jcpserver;
	}

	JcpCommand getJcpCommand() {
		return jcpcommand;
	}

	//-----------------------------------------------------------------------------
	// ＤＥ取得 
	// パラメータ	
	//	List<Integer>	broadcasts			ブロードキャストアドレス 
	//	List<SxServer>	sxservers			サーバー情報 
	// 戻り値		
	//	int				サーバー数 
	//-----------------------------------------------------------------------------
	public int enumDeviceServers (List<Integer> broadcasts, List<SxServer> sxservers) {
		// Servers are appended to the caller's list, not put in place of its contents. The
		// returned size therefore also counts any entries the list already held.
		if (sxservers == null) return (-1);

		// 既存サーバー情報を取得 
		List<JcpServer> jcpservers = new ArrayList<JcpServer>();
		int servercount = jcpcommand.getServerList(broadcasts, jcpservers);
		if (servercount < 0) return (-1);

		// サーバー情報変換 
		for (int index=0; index<jcpservers.size(); index++) {

			JcpServer jcpserver = jcpservers.get(index);
			// Null entries are skipped, so fewer servers can be added than getServerList reported.
			if (jcpserver == null) {
				continue;
			}

			// サーバー情報変換 
			SxServer tempserver = new SxServer ();
			// A copy is taken so the SxServer does not share its ethernet array with the
			// JcpServer.
			tempserver.ethernet = Arrays.copyOf(jcpserver.ethernet, jcpserver.ethernet.length);
			tempserver.ipaddress = jcpserver.ipaddress;

			// 文字列をコピー 
			int length = 0;
			// Counts bytes up to the first zero. A name whose first byte is 0 gives length 0, and
			// modelname then keeps its SxServer default.
			for (int j=0; j<jcpserver.modelname.length; j++) {
				if (jcpserver.modelname[j] == 0) {
					break;
				}
				length++;
			}

			if (length > 0) {
				// The non-empty test above uses the zero terminator, but the conversion is given
				// the whole byte array.
				String modelName = JcpCommon.byteToString(jcpserver.modelname);
				tempserver.modelname = new char[modelName.length()];
				modelName.getChars(0, modelName.length(), tempserver.modelname, 0);
			}

			sxservers.add(tempserver);
		}
		return (sxservers.size());
	}

	//-----------------------------------------------------------------------------
	// ＤＥ取得 
	// パラメータ	
	//	SxServer			sxserver		サーバー情報 
	//	List<SxUsbDevice>	sxdevices		USB情報 
	// 戻り値		
	//	int				デバイス数 
	//-----------------------------------------------------------------------------
	public int enumDevices (SxServer sxserver,  List<SxUsbDevice> sxdevices) {
		// Null arguments, an unknown server and a failed device query all return -1.
		if (sxserver == null) return (-1);
		if (sxdevices == null) return (-1);

		// サーバー情報取得 
		JcpServer jcpserver = getJCPServer (sxserver);
		if (jcpserver == null) return (-1);

		// ＵＳＢデバイス取得 
		List<JcpUsbDevice> jcpdevices = new ArrayList<JcpUsbDevice>();
		int devicecount = jcpcommand.getDeviceList(jcpserver, jcpdevices);
		if (devicecount < 0) return (- 1);

		// No devices returns 0 before conversion, so sxdevices is left untouched. As with servers,
		// the later size also counts entries the list already held.
		if(devicecount == 0) return 0;

		// ＵＳＢ情報編集 
		SxUsbDevice.convertDevices (jcpcommand.getMyIpAddress(), jcpdevices, sxdevices);
		return (sxdevices.size());
	}

	//-----------------------------------------------------------------------------
	// ＤＥ使用要求 
	// パラメータ	
	//	SxServer		sxserver			サーバー情報 
	//	SxUsbDevice		sxdevice			DE情報 
	// 戻り値		
	//	int				=0:成功、負値:失敗 
	//-----------------------------------------------------------------------------
	public int connectDevice (SxServer sxserver, SxUsbDevice sxdevice) {
		// Result codes: -1 for a null argument, -2 for an unknown server, -3 for no devices, -4
		// when conversion is empty or there is no match, -5 for the wrong status and -6 when the
		// manager fails.
		if (sxserver == null)	return (-1);
		if (sxdevice == null)	return (-1);

		JcpServer jcpserver;
		// サーバー情報取得 
		jcpserver = getJCPServer (sxserver);
		if (jcpserver == null)	return (-2);

		// ＵＳＢデバイス取得 
		List<JcpUsbDevice> jcpdevices = new ArrayList<JcpUsbDevice>();
		int devicecount = jcpcommand.getDeviceList (jcpserver, jcpdevices);
		// Unlike enumDevices, an empty device list counts as a failure here.
		if (devicecount <= 0)	return (-3);

		// ＵＳＢ情報編集 
		List<SxUsbDevice> sxdevices = new ArrayList<SxUsbDevice>();
		int sxdevicecount = SxUsbDevice.convertDevices (jcpcommand.getMyIpAddress(), jcpdevices, sxdevices);
		if (sxdevicecount <= 0)	return (-4);

		// デバイス指定を検索 
		int devicenum = SxUsbDevice.findUsbdevice (sxdevice, sxdevices);
		// The match is made against the list just fetched, so the status check below sees the
		// server's current state, not the caller's copy.
		if (devicenum < 0)		return (-4);

		SxUsbDevice newsxdevice = sxdevices.get(devicenum);

		// デバイス状態の未使用状態かチェック 
		if (newsxdevice.status != 1)	return (-5);

		// デバイスの使用を要求 
		devicecount = sxuptpManager.connectDevice(jcpserver, newsxdevice.jcpdevice);
		// Any negative result from the manager becomes -6. Zero and positive results count as
		// success.
		if (devicecount < 0)	return (-6);

		return (0);
	}

	//-----------------------------------------------------------------------------
	// ＤＥ使用停止 
	// パラメータ	
	//	SxServer		sxserver			サーバー情報 
	//	SxUsbDevice		sxdevice			DE情報 
	// 戻り値		
	//	int				=0:成功、負値:失敗 
	//-----------------------------------------------------------------------------
	public int disconnectDevice (SxServer sxserver, SxUsbDevice sxdevice) {
		// Same lookup and codes as connectDevice, but the fresh entry must have status 2 instead
		// of 1.
		if (sxserver == null)	return (-1);
		if (sxdevice == null)	return (-1);

		// サーバー情報取得 
		JcpServer jcpserver = getJCPServer (sxserver);
		if (jcpserver == null)	return (-2);

		// ＵＳＢデバイス取得 
		List<JcpUsbDevice> jcpdevices = new ArrayList<JcpUsbDevice>();
		int devicecount = jcpcommand.getDeviceList (jcpserver, jcpdevices);
		if (devicecount <= 0)	return (-3);

		// ＵＳＢ情報編集 
		List<SxUsbDevice> sxdevices = new ArrayList<SxUsbDevice>();
		int sxdevicecount = SxUsbDevice.convertDevices (jcpcommand.getMyIpAddress(), jcpdevices, sxdevices);
		if (sxdevicecount <= 0)	return (-4);

		// デバイス指定を検索 
		int devicenum = SxUsbDevice.findUsbdevice (sxdevice, sxdevices);
		if (devicenum < 0)		return (-4);

		SxUsbDevice newsxdevice = sxdevices.get(devicenum);
		
		// デバイス状態の使用状態かチェック 
		if (newsxdevice.status != 2)	return (-5);

		// デバイスの使用停止を要求 
		devicecount = sxuptpManager.disconnectDevice (jcpserver, newsxdevice.jcpdevice);
		// Any negative result from the manager's disconnect becomes -6.
		if (devicecount < 0)	return (-6);

		return (0);
	}

	//-----------------------------------------------------------------------------
	// ＤＥ状態取得 
	// パラメータ	
	//	SxServer		sxserver			サーバー情報 
	//	SxUsbDevice		sxdevice			DE情報 
	// 戻り値		
	//	int				デバイス状態、-1:パラメータ異常 
	//-----------------------------------------------------------------------------
	public int getDeviceStatus (SxServer sxserver, SxUsbDevice sxdevice) {
		// Only null arguments give -1. An unknown server returns 5, and an empty list or missing
		// device returns 4, so these codes fall in the same range as a device's real status.
		if (sxserver == null)	return (-1);
		if (sxdevice == null)	return (-1);

		// サーバー情報取得 
		JcpServer jcpserver = getJCPServer (sxserver);
		if (jcpserver == null)	return (5);

		// ＵＳＢデバイス取得 
		List<JcpUsbDevice> jcpdevices = new ArrayList<JcpUsbDevice>();
		int devicecount = jcpcommand.getDeviceList (jcpserver, jcpdevices);
		if (devicecount <= 0)	return (4);

		// ＵＳＢ情報編集 
		List<SxUsbDevice> sxdevices = new ArrayList<SxUsbDevice>();
		int sxdevicecount = SxUsbDevice.convertDevices (jcpcommand.getMyIpAddress(), jcpdevices, sxdevices);
		if (sxdevicecount <= 0)	return (4);

		// デバイス指定を検索 
		int devicenum = SxUsbDevice.findUsbdevice (sxdevice, sxdevices);
		if (devicenum < 0)		return (4);

		SxUsbDevice newsxdevice = sxdevices.get(devicenum);
		// On a match, the caller's object is updated in place with the server's current jcpdevice,
		// status and user address.
		sxdevice.jcpdevice = newsxdevice.jcpdevice;
		sxdevice.status = newsxdevice.status;
		sxdevice.useipaddress = newsxdevice.useipaddress;
		return (newsxdevice.status);
	}

	//-----------------------------------------------------------------------------
	// バインドルール設定 
	// パラメータ	
	//	int				rule				ルール番号 
	// 戻り値		
	//	boolean			設定結果 
	//-----------------------------------------------------------------------------
	public boolean setRuleNumber (int rule) {
		// 設定をコピー 
		return (jcpcommand.setRuleNumber (rule));
	}

	//-----------------------------------------------------------------------------
	// ローカルＩＰアドレス設定 
	// パラメータ	
	//	int				myipaddress			ローカルＩＰアドレス 
	// 戻り値		
	//	boolean			設定結果 
	//-----------------------------------------------------------------------------
	public boolean setMyIpAddress (int myipaddress) {
		// The address is stored in the shared JcpCommand. The enum and connect paths then read it
		// back through getMyIpAddress when converting devices.
		return (jcpcommand.setMyIpAddress (myipaddress));
	}

	@Override
	public void onDeviceDisconnected(SxuptpDevice device) {
		// The DisconnectionRequest is told the device was lost only when a request has been
		// received.
		DisconnectionRequestInformation drInfo = disconnectionRequest.getReceivedInformation();
		if(drInfo != null) {
			disconnectionRequest.lostDeviceForRequest(drInfo);
		}

		// The device is disconnected whether or not such a request exists.
		device.disconnect();
	}
}
