/*
 * Drives USB devices reached over the network through the SxUvlClient library and exposes them to
 * NativeDriver as ExecListener callbacks. onInit prepares the Wi-Fi manager and the
 * disconnection-request channel. onProbe broadcasts on the Wi-Fi or tethering subnet and lists the
 * scanners and storage devices it finds. onLoad picks one device, asks its current user to release
 * it when it is in use, connects, and opens the bulk endpoints that bulkTransfer and
 * controlTransfer use; onUnload releases it. Replies to a disconnection request arrive through
 * onReceive and reach the waiting onLoad thread through a static SynchronousQueue that exists only
 * while onLoad is waiting.
 */
package jp.co.garmevia.cotm.driver;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.util.Log;
import jp.telretra.uvl.client.android.DisconnectionRequest;
import jp.telretra.uvl.client.android.DisconnectionRequestInformation;
import jp.telretra.uvl.client.android.DisconnectionRequestListener;
import jp.telretra.uvl.client.android.SxServer;
import jp.telretra.uvl.client.android.SxUsbDevice;
import jp.telretra.uvl.client.android.SxUvlClient;
import jp.telretra.uvl.client.android.UsbDevice;
import jp.telretra.uvl.client.android.UsbDeviceConnection;
import jp.telretra.uvl.client.android.UsbEndpoint;
import jp.telretra.uvl.client.android.UsbInterface;
import jp.telretra.uvl.client.android.UsbManager;

/**
 * UVLライブラリを利用してUSBデバイスにコマンド送信を行う NativeDriver拡張クラス
 */
public class SxUvlExecListener extends UsbDriver implements NativeDriver.ExecListener,
DisconnectionRequestListener{
	private static final String TAG = "SxUvlExecListener";
	
	/**
	 * Passed to the UsbDriver constructor as its packet size.
	 */
	private static final int PACKET_SIZE = 16384;

	private WifiManager mWifiManager = null;
	/**
	 * Single client used for discovery, connection and the disconnection-request object below.
	 */
	private SxUvlClient mSxUvlClient = new SxUvlClient();
	
	/** defined timeout value on communication. */
	private static final int DISCONNECTION_REQUEST_TIMEOUT = 5000;  /* timeout as milliseconds */
	/**
	 * How long onReceive waits for sendRequestAndWaitForDisconnected to take a message before it
	 * drops it.
	 */
	private static final int DISCONNECTION_RECEIVE_TIMEOUT = 3000;  /* timeout as milliseconds */
	/**
	 * How long sendRequestAndWaitForDisconnected waits for each reply from the other user's side.
	 */
	private static final int DISCONNECTION_USER_TIMEOUT    = 8000;  /* timeout as milliseconds */
	/**
	 * Bounds both the connectDevice attempts in onLoad and the request sends in
	 * sendRequestAndWaitForDisconnected.
	 */
	private static final int RETRY_COUNT = 3;                       /* retry count */
	
	/**
	 * Obtained from mSxUvlClient when the instance is created, before onInit registers this class
	 * as its listener.
	 */
	private DisconnectionRequest mDisconnectionRequest = mSxUvlClient.getDisconnectionRequest();
	/**
	 * Static and volatile: onLoad installs a fresh queue before sending a request and clears it
	 * afterwards, and onReceive reads it without locking. While it is null, nobody is waiting and
	 * incoming messages are dropped.
	 */
	private static volatile SynchronousQueue<Integer> mDisconnectionRequestQueue = null;
	
	/**
	 * Option strings that onSetState looks for in the list stored under this class's name.
	 */
	public static final String ENABLE_DISCONNECTION_REQUEST  = "ENABLE_DISCONNECTION_REQUEST";
	public static final String DISABLE_DISCONNECTION_REQUEST = "DISABLE_DISCONNECTION_REQUEST";
	
	/**
	 * Starts as true, so an in-use device is asked to disconnect unless onSetState turned this
	 * off.
	 */
	private boolean mEnableDisconnectionRequest = true;

	/**
	 * Holds ints with the first octet in the high byte, the form convertIpToString prints. The
	 * tethering set keeps its initial 0 and empty list until getTetheringAddress finds an
	 * interface.
	 */
	private static class AddressSet {
		/** IPアドレス(32bit) */
		public int mIPAddress;
		/** ブロードキャストアドレス(32bit) */
		public List<Integer> mBroadcastAddress;
		public AddressSet(){
			mIPAddress = 0;
			mBroadcastAddress = new ArrayList<Integer>();
		}
	}

	/**
	 * Pairs a discovered device with the server it was enumerated from, because connect,
	 * disconnect and request calls need both.
	 */
	private static class SxDeviceInfo {
		/** 対象サーバー */
		public SxServer mServer;
		public SxUsbDevice mDevice;
		public SxDeviceInfo(SxServer server, SxUsbDevice device){
			mServer = server;
			mDevice = device;
		}
	}

	/** Wi-Fiのアドレス設定 */
	private AddressSet mWifiAddress = new AddressSet();
	/**
	 * Filled by getTetheringAddress; it keeps its earlier values when no qualifying interface is
	 * found.
	 */
	private AddressSet mTetheringAddress = new AddressSet();
	/**
	 * Set by onLoad once the device is connected, and read by onUnload to disconnect it.
	 */
	private SxDeviceInfo mSelectedDeviceInfo = null;
	private UsbDevice mUsbDevice = null;
	private UsbInterface mUsbInterface = null;
	/**
	 * Non-null only after onLoad found both bulk endpoints; the transfer overrides dereference it
	 * directly.
	 */
	private UsbDeviceConnection mUsbDeviceConnection = null;
	private UsbEndpoint mBulkIn = null;
	private UsbEndpoint mBulkOut = null;
	
	/** 
	 * 整数をIPアドレス文字列へ変換する
	 * @param ip
	 * @return IPアドレス文字列
	 */
	public static String convertIpToString(final int ip) {
		// Takes octets high byte first: 0xC0A8010A gives 192, 168, 1 and 10, printed as
		// 192.168.1.10. Masking after the arithmetic shift keeps the top octet positive for
		// negative ints.
		int v[] = {
			(ip >> 24) & 0xFF,
			(ip >> 16) & 0xFF,
			(ip >> 8) & 0xFF,
			ip & 0xFF,
		};
		return v[0] + "." + v[1] + "." + v[2] + "." + v[3];
	}

	/**
	 * MACアドレスをIDとして設定する
	 * @param address MACアドレス
	 * @return ID文字列
	 */
	public static String convertMacToString(final byte[] address) {
		String id = "";
		for(byte b: address) {
			// %02X prints a byte as unsigned, so 0xAB becomes AB-, and bytes {0x00, 0xAB} build
			// 00-AB-.
			id = id + String.format("%02X-", b);
		}
		int len = id.length();
		if(len > 0) {
			// Drops the trailing dash; an empty array yields an empty string.
			id = id.substring(0, len-1);
		}
		return id;
	}

	
	/**
	 * コンストラクタ
	 */
	public SxUvlExecListener() {
		super(PACKET_SIZE);
	}

	@Override
	public void onInit(android.content.Context context) {
		// getWifiAddress needs this manager, so onInit must run before onProbe or onLoad.
		mWifiManager = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
		
		try {
			// Registers this object as the listener so replies reach onReceive; a failure is only
			// logged and initialization continues.
			mDisconnectionRequest.initWithName(context, Build.MODEL, this);
		} catch (Exception e) {
			Log.w(TAG, "mDisconnectionRequest.initWithName throw exception and suppressed");
			e.printStackTrace();
		}
	}

	@Override
	public void onSetState(Bundle options) {
		// Reads options under this class's fully qualified name. When both flags are present, the
		// disable check runs second and wins.
		ArrayList<String> list = options.getStringArrayList(getClass().getName());
		
		if(list != null) {
			if(list.contains(ENABLE_DISCONNECTION_REQUEST)){
				mEnableDisconnectionRequest = true;
				Log.d(TAG, "onSetState() set ENABLE_DISCONNECTION_REQUEST");
			}
			if(list.contains(DISABLE_DISCONNECTION_REQUEST)){
				mEnableDisconnectionRequest = false;
				Log.d(TAG, "onSetState() set DISABLE_DISCONNECTION_REQUEST");
				
			}
		}

	}
	
	@Override
	public String onProbe() {
		String ret = "";
		try{
			// Refreshes the local and broadcast addresses on every probe, so Wi-Fi or tethering
			// changes are seen before enumeration.
			getIpAddressAndBroadcastAddress();
		
			List<SxDeviceInfo> deviceList = getDeviceList();
			for (SxDeviceInfo info : deviceList) {
				if(info != null){
					try{
						// Scanner product ids are tried first, and a scanner match skips the
						// storage check through continue.
						int pid = info.mDevice.getProductId();
						
						String product = ProductList.getScannerProductName(pid);
						if (product != null) {
							String ip = convertIpToString(info.mServer.getIpAddress());
							String mac = convertMacToString(info.mServer.getEthernetAddress());
							
							// 使用中(DEVICE_STATUS_INUSE)なら使用元IPも付加する
							if(info.mDevice.getStatus() == 3) {
								// A device in use also reports the address of the host using it,
								// which is added as an extra field.
								String useIp = convertIpToString(info.mDevice.getUseIpAddress());
								ret += ScannerInfoEx.createWifi(product, ip, mac, useIp) + ";";
							} else {
								ret += ScannerInfoEx.createWifi(product, ip, mac) + ";";
							}
							continue;
						}
						
						product = ProductList.getMassStorageProductName(pid);
						if (product != null) {
							// Storage devices get a plain product,Wifi!:ip entry whose text after
							// the comma begins with Wifi!, the prefix onLoad turns away.
							ret += product + ",Wifi!:" + convertIpToString(info.mServer.getIpAddress()) + ";";
						}
					} catch (NullPointerException e) {
						// A null from any library getter skips only this device; the outer catch
						// covers the address and enumeration steps.
						e.printStackTrace();
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		// Each entry ends in a semicolon; with no devices the result is an empty string.
		return ret;
	}

	@Override
	public int onLoad(String product, String id) {
		Log.d(TAG, "onExecLoad() product:" + product + " id:" + id);
		// Rejected before any network scan.
		if(id.startsWith("Wifi!") == true){
			return ErrorCode.NODEVICE_BECAUSE_AUTOSTART_ON.intValue();
		}
		
		try{
			// Up to two discovery rounds to find a device that matches both the product id and the
			// server IP.
			SxDeviceInfo selectedDeviceInfo = searchSxDeviceInfo(product, id, 2);
			if (selectedDeviceInfo == null) {
				Log.w(TAG, "onExecLoad() mSelectedDeviceInfo == null");
				return ErrorCode.NODEVICE.intValue();
			}
			int status = selectedDeviceInfo.mDevice.getStatus();
			// 3 = DEVICE_STATUS_INUSE
			if (status == 3) {
				Log.d(TAG, "onExecLoad() SxUvlConstants.DEVICE_STATUS_INUSE");
				if (mEnableDisconnectionRequest) {
					// The queue is published only for the duration of this call, and onReceive
					// drops messages while it is null.
					mDisconnectionRequestQueue = new SynchronousQueue<Integer>(); 
					int sendRequestResult = sendRequestAndWaitForDisconnected( mDisconnectionRequestQueue
							, selectedDeviceInfo);
					mDisconnectionRequestQueue = null;
					// Result 0 means not delivered, refused or timed out. Result 2 means a
					// communication error with no later reply, so the device is looked up again to
					// see whether it became free. Result 1 means released, and the status is read
					// again.
					if (sendRequestResult == 0) {
						Log.w(TAG, "onLoad() sendRequestResult return false");
						return ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue();
					}
					if(sendRequestResult == 2){
						// Only one discovery round; if the device still reports in use, the
						// request is treated as refused.
						selectedDeviceInfo = searchSxDeviceInfo(product, id, 1);
						if (selectedDeviceInfo == null) {
							Log.w(TAG, "onExecLoad() mSelectedDeviceInfo == null");
							return ErrorCode.NODEVICE.intValue();
						}
						status = selectedDeviceInfo.mDevice.getStatus();
						if (status == 3) {
							Log.w(TAG, "onLoad() sendRequestResult maybe refused");
							return ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue();
						}
					} else {
						status = selectedDeviceInfo.mDevice.getStatus();
					}
				}else{
					Log.i(TAG, "onLoad() Used by another");
					return ErrorCode.NODEVICE_BECAUSE_USED_BY_ANOTHER.intValue();
				}
			}

			Log.d(TAG, "onLoad() SelectedDevice status : " + Integer.toString(status));
			
			// 2 = 接続済み
			if (status != 2) {
				Log.d(TAG, "onExecLoad() will call connectDevice()");
				int connect_result = 0;
				// Devices already connected (status 2) skip this loop; otherwise up to RETRY_COUNT
				// attempts run, stopping at the first result of 0.
				for (int i = 0; i < RETRY_COUNT; i++) {
					connect_result = mSxUvlClient.connectDevice(selectedDeviceInfo.mServer, selectedDeviceInfo.mDevice);
					if (connect_result == 0)
						break;
				}
				if (connect_result != 0) {
					Log.w(TAG, "mSxUvlClient.connectDevice return " + connect_result);
					return ErrorCode.NODEVICE.intValue();
				}
			}
			
			// Stored before the USB steps, so onUnload disconnects the device even if a later step
			// here fails.
			mSelectedDeviceInfo = selectedDeviceInfo;
			
			// Android USBカテゴリに設定
			UsbManager usbManager = mSxUvlClient.getUsbManager();
			mUsbDevice = usbManager.getUsbDevice(mSelectedDeviceInfo.mDevice);
			if (mUsbDevice == null) {
				Log.w(TAG, "usbManager.getUsbDevice return null");					
				return ErrorCode.NODEVICE.intValue();
			}
			// Only interface 0 is searched for endpoints.
			mUsbInterface = mUsbDevice.getInterface(0);
			if(mUsbInterface == null) {
				Log.e(TAG, "onExecLoad() mUsbInterface == null");
				return ErrorCode.NODEVICE.intValue();
			}
			UsbDeviceConnection connection = usbManager.openDevice(mUsbDevice);
			if(connection == null) {
				Log.e(TAG, "onExecLoad() connection == null");
				return ErrorCode.NODEVICE.intValue();
			}
			
			// エンドポイントを設定
			mBulkIn = null;
			mBulkOut = null;
			// If several bulk endpoints share a direction, the last one listed is kept.
			for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = mUsbInterface.getEndpoint(i);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK ) {
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT ) {
						mBulkOut = ep;
					} else {
						mBulkIn = ep;
					}
				}
			}
			if ((mBulkOut == null) || (mBulkIn == null)) {
				Log.e(TAG, "endpoint open fail");
				// Closed here because the connection is not yet stored where onUnload could close
				// it.
				connection.close();
				return ErrorCode.NODEVICE.intValue();
			} else {
				mUsbDeviceConnection = connection;
			}
		} catch (NullPointerException e) {
			// A null returned inside this block by the library or ProductList ends up here as
			// NODEVICE.
			e.printStackTrace();
			return ErrorCode.NODEVICE.intValue();
		}
		return ErrorCode.SUCCESS.intValue();
	}

	/**
	 * 切断要求を送信し、切断されるまで待つ
	 * @param queue receiving queue
	 * @param deviceInfo SxDeviceInfo pair of server and device
	 * @return result of disconnection request 1=disconnected, 0=failure, 2=retry
	 */
	private int sendRequestAndWaitForDisconnected(SynchronousQueue<Integer> queue, SxDeviceInfo deviceInfo)  {
		DisconnectionRequestInformation drInfo = null;
		Integer requestCode = null;
		try{
			// Each send that returns info waits up to DISCONNECTION_USER_TIMEOUT for the first
			// reply, so three silent attempts take about 24 seconds plus send time.
			for(int i=0; i<RETRY_COUNT; i++){
				requestCode = null;
				Log.d(TAG, "mDisconnectionRequest.sendRequest");
				drInfo = mDisconnectionRequest.sendRequest(deviceInfo.mDevice, deviceInfo.mServer, 500);
				if(drInfo == null){
					Log.w(TAG, "mDisconnectionRequest.sendRequest returns null");
				} else {
					requestCode = queue.poll(DISCONNECTION_USER_TIMEOUT, TimeUnit.MILLISECONDS);
					if(requestCode != null){
						break;
					}
					Log.w(TAG, "onReceive() timeout at DisconnectionRequestConstants.REQUEST_ACCEPTED.");
				}
			}
			
			// Getting here with no code means every attempt either failed to send or got no reply.
			if(drInfo == null || requestCode == null){
				Log.e(TAG, "Disconnection request could not send.");
				return 0;
			}
			// 65535 = REQUEST_COMMERROR
			if(requestCode.intValue() == 65535){
				Log.d(TAG, "requestCode.intValue() == REQUEST_COMMERROR");
				requestCode = queue.poll(DISCONNECTION_USER_TIMEOUT, TimeUnit.MILLISECONDS);
				if(requestCode == null){
					return 2;
				}
			}
			// 3 = REQUEST_ACCEPTED
			if(requestCode.intValue() != 3){
				// Any reply other than acceptance, such as a refusal or busy notice, ends as
				// failure.
				Log.w(TAG, "onReceive(wait for REQUEST_ACCEPTED) is  receive : " + requestCode);
				return 0;
			}
			// After acceptance, the other side gets up to 6 seconds to actually disconnect.
			requestCode = queue.poll(6000, TimeUnit.MILLISECONDS);
			if(requestCode == null){
				Log.e(TAG, "onReceive() timeout at DisconnectionRequestConstants.REQUEST_DISCONNECTED.");
				return 0;
			}
			// 5 = REQUEST_DISCONNECTED
			if(requestCode.intValue() != 5){
				Log.w(TAG, "onReceive(wait for REQUEST_DISCONNECTED) is received : " + requestCode.toString());
				return 0;
			}
			return 1;
		} catch (InterruptedException e) {
			// An interruption during any wait ends in failure, returning 0.
			Log.w(TAG, "sendRequestAndWaitForDisconnected() throw exception and suppressed");
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public int onUnload() {
		// mSelectedDeviceInfo is not cleared here, so a later onUnload calls disconnectDevice
		// again for the same device.
		if(mSelectedDeviceInfo != null) {
			mSxUvlClient.disconnectDevice(mSelectedDeviceInfo.mServer, mSelectedDeviceInfo.mDevice);
			Log.d(TAG, "mSxUvlClient.disconnectDevice");
		}
		if(mUsbDeviceConnection != null) {
			if(mUsbInterface != null) {
				mUsbInterface = null;
			}
			mUsbDeviceConnection.close();
			mUsbDevice = null;
			mUsbDeviceConnection = null;
		}
		return ErrorCode.SUCCESS.intValue();
	}

	@Override
	public int onExecNone(ByteBuffer cdb) {
		return super.execNone(cdb);
	}

	@Override
	public int onExecRead(ByteBuffer cdb, ByteBuffer data) {
		return super.execRead(cdb, data);
	}

	@Override
	public int onExecWrite(ByteBuffer cdb, ByteBuffer data) {
		return super.execWrite(cdb, data);
	}

	private SxDeviceInfo searchSxDeviceInfo(String product, String id, int retrycount){
		
		// Each round re-reads the local addresses and broadcasts again, so a device that just
		// appeared or changed state can be found in the second round.
		for(int i=0; i<retrycount; ++i){
			getIpAddressAndBroadcastAddress();
			
			List<SxDeviceInfo> deviceList = getDeviceList();
			// Comparing this Integer with an int unboxes it, so an unknown product throws
			// NullPointerException, which onLoad catches.
			Integer productPID = ProductList.getScannerProductId(product);
			for (SxDeviceInfo info : deviceList) {
				if (productPID == info.mDevice.getProductId()) {
					String ip = convertIpToString(info.mServer.getIpAddress());
					// The server's dotted address must be the whole address in the id's device id.
					if (ip.equals(ScannerInfoEx.getWifiIp(ScannerInfo.createScannerInfo(id)))) {
						return info;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * デバイス情報のリストを取得する
	 * @return デバイス情報リスト
	 */
	private List<SxDeviceInfo> getDeviceList() {
		List<SxDeviceInfo> deviceList = new ArrayList<SxDeviceInfo>();
		List<SxServer> sxServers = new ArrayList<SxServer>();
		// Wi-Fi is tried first and tethering only when Wi-Fi yields no server, because the loop
		// stops once any server is found.
		AddressSet addressSets[] = {mWifiAddress, mTetheringAddress};
		try {
			// イーサネットなどは無視
			for(AddressSet addressSet: addressSets) {
				// Set for each address set before that set's broadcast list is used.
				mSxUvlClient.setMyIpAddress(addressSet.mIPAddress);
				mSxUvlClient.enumDeviceServers(addressSet.mBroadcastAddress, sxServers);
				Log.v(TAG, "getDeviceList() server count:" + sxServers.size());
				for(SxServer server: sxServers) {
					List<SxUsbDevice> devices = new ArrayList<SxUsbDevice>();
					mSxUvlClient.enumDevices(server, devices);
					Log.v(TAG, "getDeviceList() device count:" + devices.size());
					for(SxUsbDevice device: devices) {
						deviceList.add(new SxDeviceInfo(server, device));
					}
				}
				Log.v(TAG, "getDeviceList() target device count:" + deviceList.size());
				if(sxServers.size() > 0) {
					break;
				}
			}
		} catch (RuntimeException e) {
			// A library RuntimeException stops enumeration but keeps the devices already
			// collected.
			Log.w(TAG, "getDeviceList() throw exception and suppressed");
			e.printStackTrace();
		}
		return deviceList;
	}
	
	/** IPとブロードキャストアドレスを取得する */	
	public void getIpAddressAndBroadcastAddress(){
		// Wi-Fi
		getWifiAddress();

		// USB Tethering
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			// NetworkInterface address and broadcast lookups are used only on API level 9 and
			// above.
			getTetheringAddress();
		}
	}

	/** Wifiのアドレスを取得する */
	public void getWifiAddress() {
		Log.d(TAG, "getWifiAddress()");
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		int myIpAddress = wifiInfo.getIpAddress();
		byte[] address = new byte[4];
		for(int i = 0; i < 4; i++){
			// Bytes are written low byte first and read back big-endian, which reverses their
			// order: 0x0A01A8C0 becomes 0xC0A8010A, printed as 192.168.1.10.
			address[i] = (byte)((myIpAddress >> (i * 8)) & 0xFF);
		}

		ByteBuffer ipBuffer = ByteBuffer.allocate(4);
		ipBuffer.put(address);
		((Buffer) ipBuffer).flip();
		myIpAddress = ipBuffer.getInt();
		((Buffer) ipBuffer).clear();
		mWifiAddress.mIPAddress = myIpAddress;
		
		List<Integer> broadAddress = new ArrayList<Integer>();
		DhcpInfo info = mWifiManager.getDhcpInfo();
		// Setting the host bits gives the broadcast address in the DhcpInfo byte order: ip
		// 0x0A01A8C0 with netmask 0x00FFFFFF gives 0xFF01A8C0, reordered below to 0xC0A801FF,
		// which is 192.168.1.255.
		int broadcast = info.ipAddress | ~info.netmask;
		for(int i = 0; i < 4; i++){
			address[i] = (byte)((broadcast >> (i * 8)) & 0xFF);
		}
		// Wraps the same scratch array; it is not touched afterwards, so the value read is the
		// broadcast address.
		ByteBuffer broadcastBuffer = ByteBuffer.wrap(address);
		Integer broad = broadcastBuffer.getInt();
		broadAddress.add(broad);
		// The Wi-Fi set always holds exactly one broadcast address.
		mWifiAddress.mBroadcastAddress = broadAddress;
	}

	
	/** USB Tethering用のアドレスを取得する(API level 9以上) */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)	
	public void getTetheringAddress() {
		Log.d(TAG, "getTetheringAddress()");
        try {
			Enumeration<NetworkInterface> netifs = NetworkInterface.getNetworkInterfaces();
			if(netifs != null) {
				while (netifs.hasMoreElements()) {
					NetworkInterface netif = netifs.nextElement();
					Enumeration<InetAddress> ipAddrs = netif.getInetAddresses();
					while (ipAddrs.hasMoreElements()) {
						InetAddress ip = ipAddrs.nextElement();
						// Looks for a non-loopback IPv4 address that differs from the Wi-Fi
						// address.
						if (!ip.isLoopbackAddress()) {
							byte[] address = ip.getAddress();
							if (address.length == 4) {
								ByteBuffer myip = ByteBuffer.wrap(ip.getAddress());
								int ipAddress = myip.getInt();
								// Wi-Fiのアドレスと一致していなければ
								if (mWifiAddress.mIPAddress != ipAddress) {
									List<Integer> broadaddrs = new ArrayList<Integer>();
									for (InterfaceAddress ifaddr : netif.getInterfaceAddresses()) {
										// Only broadcast entries that belong to this exact address
										// are collected.
										if (ip.equals(ifaddr.getAddress())) {
											InetAddress broadcastAddress = ifaddr.getBroadcast();
											if(broadcastAddress != null){
												ByteBuffer broad = ByteBuffer.wrap(broadcastAddress.getAddress());
												broadaddrs.add(broad.getInt());
											}
										}
									}
									if(broadaddrs.size() == 0) {
										// Without any known broadcast, the limited broadcast
										// address is used.
										broadaddrs.add(0xffffffff); // 255.255.255.255
									}
									mTetheringAddress.mIPAddress = ipAddress;
									mTetheringAddress.mBroadcastAddress = broadaddrs;
									// break leaves only this interface's address loop; later
									// interfaces are still scanned and a later match overwrites
									// these values, so the last qualifying interface wins.
									break;
								}
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			Log.w(TAG, "mDisconnectionRequest.initWithName throw exception and suppressed");
			e.printStackTrace();
		}
	}

	@Override
	protected int bulkTransfer(boolean isBulkIn, byte[] buffer, int length,
			int timeout) {
		// Both endpoints come from onLoad; isBulkIn picks one of them.
		UsbEndpoint endpoint = isBulkIn ? mBulkIn : mBulkOut;
		return mUsbDeviceConnection.bulkTransfer(endpoint, buffer, length, timeout);
	}

	@Override
	protected int controlTransfer(int requestType, int request, int value,
			int index, byte[] buffer, int length, int timeout) {
		return mUsbDeviceConnection.controlTransfer(requestType, request
				, value, index, buffer, length, timeout);
	}
	
	/**
	 * Callback on receiving disconnection request
	 * @param drInfo information concerned with disconnection
	 */
	public void onReceive(DisconnectionRequestInformation drInfo) {
		Log.d(TAG, "onReceive()");
		
		int msgId;
		// A null info is treated as a communication error, but case 65535 below ignores it because
		// its host name check needs non-null info.
		if(drInfo == null){
			// Exception occured on communication
			msgId = 65535;
		} else {
			msgId = drInfo.getMessageId();
		}
		switch (msgId) {
		case 1:
			Log.d(TAG, "onReceive() REQUEST_RECEIVED");
			// Another client's request to this device is refused after a short pause and never
			// queued.
			sendRefusedMessage(drInfo);
			return;
			
		case 3:
			Log.d(TAG, "onReceive() REQUEST_ACCEPTED");
			break;

		case 4:
			Log.d(TAG, "onReceive() REQUEST_REFUSED");
			break;

		case 5:
			Log.d(TAG, "onReceive() REQUEST_DISCONNECTED");
			break;

		case 6:
			Log.d(TAG, "onReceive() REQUEST_BUSY");
			break;

		// Cancellation, auto-disconnect and remaining-time notices are logged only and never
		// queued.
		case 2:
			Log.d(TAG, "onReceive() REQUEST_CANCELED");
			return;
			
		case 65534:
			Log.d(TAG, "onReceive() REQUEST_AUTODISCONNECTED");
			return;
			
		case 65535:
			// A communication error is queued only when it carries a host name.
			if(drInfo != null && drInfo.getHostName().length() != 0){
				Log.d(TAG, "onReceive() REQUEST_COMMERROR");
				break;
			}
			Log.d(TAG, "onReceive() REQUEST_COMMERROR is ignored");
			return;
			
		case 8:
			Log.d(TAG, "onReceive() REQUEST_LOSTDEVICE");
			break;

		case 10:
			Log.d(TAG, "onReceive() REQUEST_REMTIME_SRV");
			return;
		case 11:
			Log.d(TAG, "onReceive() REQUEST_REMTIME_CLI");
			return;
		}
		
		// Ids matched by no case also reach the queue, since the switch has no default.
		putMessageToDisconnectionRequestQueue(msgId);
	}
	
	/**
	 * callback on request time for auto disconnection
	 * @param drInfo information concerned with disconnection
	 * @return always 0
	 */
	public int timeForAutoDisconnection(DisconnectionRequestInformation drInfo) {
		Log.d(TAG, "timeForAutoDisconnection()");
		
		// Returns 0 for every request.
		return 0;
	}
	
	/**
	 * メッセージ応答キューにメッセージを入れる
	 */
	private void putMessageToDisconnectionRequestQueue(int msgId) {
		Log.d(TAG, "putMessageToDisconnectionRequestQueue() start");
		
		// Read once into a local, so a concurrent reset to null between the check and the offer
		// cannot cause a NullPointerException.
		SynchronousQueue<Integer> queue = mDisconnectionRequestQueue;
		if(queue == null){
			Log.e(TAG, "putMessageToDisconnectionRequestQueue() mDisconnectionRequestQueue is null");
			return;
		}
		
		try {
			// A SynchronousQueue hands a value only to a waiting poll; if none takes it within
			// DISCONNECTION_RECEIVE_TIMEOUT, the message is lost.
			if(!queue.offer(msgId, DISCONNECTION_RECEIVE_TIMEOUT
					, TimeUnit.MILLISECONDS)){
				Log.e(TAG, "putMessageToDisconnectionRequestQueue() mDisconnectionRequestQueue.offer is timed out.");
				return;
			}
		} catch (InterruptedException e1) {
			Log.w(TAG, "onReceive() mDisconnectionRequestQueue.put throw exception and suppressed");
			e1.printStackTrace();
		}
		
		Log.d(TAG, "putMessageToDisconnectionRequestQueue() end");
	}
	
	private void sendRefusedMessage(DisconnectionRequestInformation drInfo) {
		Log.d(TAG, "sendRefusedMessage()");
		
		try {
			// Waits 100 ms before refusing; an interruption only cuts the pause short.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			Log.e(TAG, "sendRefusedMessage() Thread.sleep() throw exception and suppressed");
			// -> ignore it
		}

		try {
			// A library RuntimeException is logged so the callback still returns normally.
			mDisconnectionRequest.refuseRequest(drInfo);
		} catch (RuntimeException e) {
			Log.e(TAG, "sendRefusedMessage() mDisconnectionRequest.refuseRequest() throw exception and suppressed");
			e.printStackTrace();
		}
	}
}
