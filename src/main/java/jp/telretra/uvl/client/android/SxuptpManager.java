/*
 * Tracks devices reached over the network through JcpCommand and serves them through the
 * UsbManager API. connectDevice and reconnectDevice open an SxuptpClient port and run the client
 * on its own thread. They send a connect command per device port, then wait until the client's
 * connectionRequested callback puts a request into requestQueue; each request becomes an
 * SxuptpInterface grouped into one SxuptpDevice. deviceList holds registered devices and
 * connectionList caches one SxuptpDeviceConnection per device; disconnectDevice removes a device
 * from both. Connect, reconnect, disconnect by server and release are synchronized on the manager,
 * while the lookups are not.
 */
package jp.telretra.uvl.client.android;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SxuptpManager.java
 *
 * Upeclのデバイスを管理するクラス
 */
final class SxuptpManager extends UsbManager implements SxuptpConnectionListener, SxuptpInterfaceEventListener {

	/**
	 * コンストラクタ
	 * @param jcp Jcpコマンドクラスのインスタンス
	 */
	SxuptpManager(JcpCommand jcp ) {
		jcpCommand = jcp;
	}


	/**
	 * デバイス切断イベントリスナを設定
	 * @param listener SxuptpManagerEventListebarのインスタンス
	 */
	void setEventListener(SxuptpManagerEventListeber listener  )
	{
		// A null listener is ignored, so an earlier listener stays in place; only a weak reference
		// is kept, so the caller must keep the listener reachable for onConnectionLost to reach
		// it.
		if (listener != null)
			this.listener = new WeakReference<SxuptpManagerEventListeber>(listener);
	}

    /**
     * 接続デバイス一覧の取得
     * @return 接続デバイス一覧
     */
    @Override
	public HashMap<String, UsbDevice> getDeviceList() {
    	// Keys are device names, so two devices reporting the same name leave only the later one;
    	// a new map is built on each call.
    	HashMap<String, UsbDevice> map= new HashMap<String, UsbDevice>();
    	for(int i= 0; i < deviceList.size(); i++) {
    		 SxuptpDevice device = deviceList.get(i);
       		 map.put(device.getDeviceName(), device);
    	}
    	return map;
    }


    /**
     * デバイスを開く
     * @param device Deviceクラスのインスタンス
     * @return デバイス接続クラスのインスタンス(失敗すればnullが返ります）
     */
    @Override
	public UsbDeviceConnection openDevice(UsbDevice device ) {
    	SxuptpDeviceConnection connection = null;

    	// Null, or anything that is not an SxuptpDevice, yields null without touching either list.
    	if ((device == null) || !(device instanceof SxuptpDevice)) {
    		return connection;
    	}

		SxuptpDevice sxuptpDevice = (SxuptpDevice)device;

		//切断接続されているものがあるかどうかをチェックする
		ArrayList<SxuptpInterface> intfs = sxuptpDevice.getConnectedInterfaces();
		// A device with no connected interfaces, or with any interface whose driver reports not
		// connected, is reconnected first; e.g. with two interfaces whose second driver dropped,
		// reconnect turns true and the loop stops at the second.
		boolean reconnect = intfs.size() > 0 ? false : true;

		int count = intfs.size();
		for(int i= 0; i< count; i++) {
			SxuptpInterface intf = intfs.get(i);
			if (!intf.getSxuptpDriver().isConnected()) {
				reconnect = true;
				break;
			}
		}
	    //切断接続されているものがあったので、全接続を試行する
	    if (reconnect) {
	    	// Any negative reconnect result (-1, -2 or -3) makes the open fail with null.
	    	if (this.reconnectDevice(sxuptpDevice) < 0) {
	    		return connection;
	    	}
	    }


	    //接続リストに登録されていなければ登録する
	    if (!deviceList.contains(sxuptpDevice))
	    {
	    	//デバイスのIDを付与する
	    	deviceList.add(sxuptpDevice);
	        // The id is the list size right after adding, so the third device registered gets 3.
	        sxuptpDevice.setDeviceId(deviceList.size());
	    }

	    //再接続されたデバイスが接続状態になっている可能性のためコネクションを確認する
	    if (connectionList.containsKey(sxuptpDevice)) {
	    	// An existing connection is returned, so each device keeps a single
	    	// SxuptpDeviceConnection in connectionList.
	    	connection = connectionList.get(sxuptpDevice);
	    	return connection;
	    }

		//コネクションを登録
		connection = new SxuptpDeviceConnection(this, sxuptpDevice);
	    connectionList.put(sxuptpDevice, connection);

		return connection;
	}


    /**
     * 指定したUSBデバイスに対応する接続デバイスを取得する
     * @param sxDevice 検索するUSBデバイス
     * @return 見つかったデバイス(見つからなければnull)
     */
    @Override
	public UsbDevice getUsbDevice(SxUsbDevice sxDevice) {
    	if (sxDevice == null) {
    		return null;
    	}

    	int count = deviceList.size();
    	for(int i= 0; i< count; i++) {
    		SxuptpDevice dev = deviceList.get(i);
	    	// A candidate must match both product and vendor id, and every interface location of
	    	// sxDevice, printed as a string, must appear inside the device's USB location string;
	    	// with no interfaces the first id match is returned.
	    	if (sxDevice.getProductId() == dev.getProductId()
					&& sxDevice.getVendorId() == dev.getVendorId()) {
	    		String location = dev.getUsbLocation();
	    		SxLog.i(location);
	    		boolean findLocation = true;
	    		Iterator<SxUsbInterface> it = sxDevice.usbinterface.iterator();
	    		while(it.hasNext()) {
					SxUsbInterface sxusbinterface = it.next();
					SxLog.i(String.valueOf(sxusbinterface.location));
					if (!location.contains(String.valueOf(sxusbinterface.location))) {
						findLocation = false;
						break;
					}
				}
				if (findLocation) {
					return dev;
				}
	    	}
    	}
    	return null;
    }


	/**
	 * 接続要求リクエストのコールバック
	 * @param request 接続要求リクエスト
	 */
	@Override
	public void connectionRequested(SxuptpConnectionRequest request) {
		// Runs on the SxuptpClient thread registered by connectDevice and reconnectDevice; the
		// concurrent queue lets those synchronized methods watch its size without further locking.
		requestQueue.add(request);
	}


    /**
     * 単デバイス再接続接続（引数にデバイス指定）
     * @param device 接続するデバイス
     * @return 接続結果
     */
    synchronized int reconnectDevice(SxuptpDevice device) {

        // Return codes: -1 for a null device or a port that could not be opened, 0 on success, -2
        // when the client thread ends before a request arrives, and -3 when a driver reconnect
        // fails; the first failure ends the loop.
        int res = -1;
        if (device != null) {

        	// Cleared first so a request left from an earlier connect cannot end the wait below.
        	requestQueue.clear();

    		// SXUPTPドライバのインスタンス生成
    		SxuptpClient sxuptpClient = new SxuptpClient();
            sxuptpClient.setConnectionListener(this);

            //UPECL接続開始
            if (sxuptpClient.openPort(JcpProtocol.SXUPTP_PORT)) {
            	res = 0;

            	Thread sxupTask = new Thread(sxuptpClient);
            	sxupTask.start();

    			ArrayList<SxuptpInterface> intfs = device.getConnectedInterfaces();
    			int count = intfs.size();
    			for(int i= 0; i< count; i++) {
    				SxuptpInterface intf = intfs.get(i);
    				SxuptpDriver driver = intf.getSxuptpDriver();
    				// Only interfaces whose driver is missing or not connected get a new connect
    				// command.
    				if ((driver == null) || !driver.isConnected()) {
		    			//UHUB接続
		    			jcpCommand.connectDevice(intf.getIpAddress(), intf.getEthernetAddress(), intf.getPortName(),
		    					intf.isExpandedJcp(), intf.hasSka(), false);

		    			//コネクションが確立するまで待つ
		    			while (requestQueue.size() <= 0 && sxupTask.isAlive()) {
		    				// Polls every millisecond until a request is queued or the client
		    				// thread has ended; an interrupt is swallowed.
		    				try { Thread.sleep(1); } catch (InterruptedException e) {}    //待ち時間
		    			};

		    			//接続に失敗した場合はエラー
		    			if (!sxupTask.isAlive()) {
		    				SxLog.e("Falure connect");
		    				res = -2;
		    				break;
		    			}

		    			if (!driver.reconnect(intf.getIpAddress())) {
		    				res = -3;
		    				break;
		    			}
    				}
    			}
            }
        }
        return res;
    }


 	/**
	 * Ethernet（ホスト側）にあるデバイスを接続する
	 * @param jcpServer 接続BOXを識別する情報
	 * @param jcpDevices 接続するデバイスのリスト
	 * @return 接続結果
	 */
 	synchronized int connectDevice(JcpServer jcpServer, List<JcpUsbDevice> jcpDevices)
	{
		// Returns -1 for null arguments or a failed connect command, -2 when the client thread
		// ends while waiting, -3 when the port cannot be opened, and 0 when the device was built
		// and registered.
		int res;

		if ((jcpServer == null) || (jcpDevices == null)) {
			return -1;
		}

		requestQueue.clear();

		// SXUPTPドライバのインスタンス生成
		SxuptpClient sxuptpClient = new SxuptpClient();
        sxuptpClient.setConnectionListener(this);

		//UPECL接続開始
        if (sxuptpClient.openPort(JcpProtocol.SXUPTP_PORT)) {
        	res = 0;

        	Thread sxupTask = new Thread(sxuptpClient);
        	sxupTask.start();

        	SxuptpDevice device = null;
        	// Starts at 1 so only the first port is connected until the first request reports how
        	// many connections the device needs; that count and the list size then both bound the
        	// loop.
        	int maxConnect = 1;
        	int portCount = jcpDevices.size();
        	for(int port= 0; port < portCount && port < maxConnect; port++) {
        		JcpUsbDevice jcpDevice = jcpDevices.get(port);
        		//UHUB接続
        		int result = jcpCommand.connectDevice(jcpServer, jcpDevice, false);

        		//コマンド送信失敗
        		if (result < 0) {
        			SxLog.e(String.format("SendResult %d",result));
        			res = -1;
        			break;
        		}

        		//コネクションが確立するまで待つ
        		while (requestQueue.size() <= 0 && sxupTask.isAlive()) {
        			try { Thread.sleep(1); } catch (InterruptedException e) {}    //待ち時間
        		};

        		//接続に失敗した場合はエラー
        		if (!sxupTask.isAlive()) {
        			SxLog.e("Falure connect");
        			res = -2;
        			break;
        		}

        		//リクエストを取得
        		SxuptpConnectionRequest request = requestQueue.poll();

        		//デバイスが同じ場合は、2つ目以降を無視する
        		if (device != null) {
        			// For later requests the first run of the characters F, H, L, M, S and digits
        			// is taken from the request location. A request with no such run, or whose run
        			// already occurs in the device's USB location, is dropped, and port is stepped
        			// back so the same JcpUsbDevice gets the connect command again.
        			Pattern pattern = Pattern.compile("([FHLMS0-9]+)");
        			Matcher matcher = pattern.matcher(request.getLocationInfo().getLocation());
        			if (!matcher.find()) {
        				port--; //エラーでも再トライを許す
        				continue;
        			}
        			if (device.getUsbLocation().indexOf(matcher.group()) != -1) {
        				port--; //エラーでも再トライを許す
        				continue;
        			}
        		}

        		// Example: the first request reports 2, so with two entries in jcpDevices the loop
        		// also connects the second port and adds its interface to the same device.
        		maxConnect = request.getNumberOfConnection();

        		SxuptpInterface intf = new SxuptpInterface(
        				request,
        				jcpServer.ethernet,
        				jcpDevice.portname,
        				false,
        				jcpServer.hasSka(),
        				this);

        		// The first accepted request creates the device; each later one adds an interface
        		// to it.
        		if (device == null)
        			device = new SxuptpDevice(intf);
        		else
        			device.addInterface(intf);
    		}

        	//UPECLでの接続リクエストは取得できたのでここでクローズ
        	sxuptpClient.closePort();

        	// On failure a partly built device is disconnected and never registered.
        	if ((res < 0) && (device != null)) {
        		device.disconnect();
        		device = null;
        	}

        	if (device != null) {

        		// Initialized before it is added, then given the list size as its id as openDevice
        		// does.
        		device.initialize();
        		deviceList.add(device);
        		{
        			//デバイスのIDを付与する
        			device.setDeviceId(deviceList.size());
        		}
        	}
        }
        else
        {
        	res = -3;
        }
		return res;
	}


 	/**
	 * Ethernet（ホスト側）にあるデバイスを切断する
	 * @param jcpServer 接続するBOX
	 * @param jcpDevices 切断するデバイスのリスト
	 * @return 切断結果
 	 */
 	synchronized int disconnectDevice(JcpServer jcpServer, List<JcpUsbDevice> jcpDevices)
 	{
 		int res;

 		if ((jcpServer == null) || (jcpDevices == null)) {
 			return -1;
 		}

 		// Finds the first registered device owning any interface whose location bytes equal, by
 		// content, the location of any entry in jcpDevices; the outer loops stop once one is
 		// found.
 		SxuptpDevice targetDevice = null;
        int count = deviceList.size();
        for(int deviceIndex= 0; deviceIndex< count && targetDevice == null; deviceIndex++) {
        	SxuptpDevice tmpDevice = deviceList.get(deviceIndex);
    		ArrayList<SxuptpInterface> intfs = tmpDevice.getConnectedInterfaces();
    		int intfCount = intfs.size();
    		for(int j= 0; j< intfCount && targetDevice == null; j++) {
    			SxuptpInterface intf = intfs.get(j);
    			int deviceCount = jcpDevices.size();
    			for (int k=0; k<deviceCount; ++k) {
    				JcpUsbDevice jcp = jcpDevices.get(k);
    	    		if (Arrays.equals(jcp.location, intf.getLocationInfo().getArray())) {
    	    			targetDevice = tmpDevice;
    	    			break;
    	    		}
    			}
    		}
        }
 		if (targetDevice == null) {
 			// -1 when no registered device matches.
 			res = -1;
 		} else {
			// Pipes are aborted before the device is disconnected.
			targetDevice.abortPipe();
			res = disconnectDevice(targetDevice);
 		}
 		return res;
 	}


 	/**
	 * 指定したデバイスを切断する
 	 */
  	int disconnectDevice(SxuptpDevice device)
  	{
  		if (device == null) {
  			return -1;
  		}

  		int ret;

		//属しているすべてのインターフェースを閉じる
		ArrayList<SxuptpInterface> intfs = device.getConnectedInterfaces();
		// Every connected interface is sent a disconnect command even after one fails; ret keeps
		// the last negative result, e.g. results 0, -2, 0 return -2.
		ret = 0;
		int count = intfs.size();
		for(int j= 0; j< count; j++) {
			SxuptpInterface intf = intfs.get(j);

   			//接続済みの場合のみ切断処理を行う
   			if (intf.getSxuptpDriver().isConnected()) {
				int result = jcpCommand.disconnectDevice(intf.getIpAddress(), intf.getEthernetAddress(), intf.getPortName());
				//切断に失敗した場合はエラーコードを保持する
				if (result < 0) {
					ret = result;
				}
  			}
  		}

		// The device is disconnected and dropped from both deviceList and connectionList whatever
		// the command results were.
		device.disconnect();
		deviceList.remove(device);

		//Connectionリストから接続情報を削除
	    connectionList.remove(device);

		return ret;
  	}

 	/**
	 * 指定したデバイスを解放（切断）する
 	 */
  	synchronized int releaseDevice(SxuptpDevice device)
  	{
  		// Adds the manager's lock, which disconnectDevice(SxuptpDevice) does not take itself.
  		return disconnectDevice(device);
  	}


	/**
	 * 接続中のポートを取得する
	 * @return 現在、接続中のポート
	 */
    Hashtable<Integer, ArrayList<byte[]>> getConnectedPorts()
    {
    	// Returns null, not an empty table, when no device is registered.
    	Hashtable<Integer, ArrayList<byte[]>> list = null;
        if ((deviceList != null) && (deviceList.size()> 0)) {
        	list = new Hashtable<Integer, ArrayList<byte[]>>();
	        for(SxuptpDevice device: deviceList) {
	        	ArrayList<SxuptpInterface> interfaces = device.getConnectedInterfaces();
	        	if (interfaces != null) {
	        		for (SxuptpInterface intf: interfaces) {
	        			int ipAddr = intf.getIpAddress();
	        			// Interfaces at address 0 are skipped; port names of interfaces sharing an
	        			// address go into one list, e.g. two interfaces at one address give a list
	        			// of two names.
	        			if (ipAddr != 0) {
		    				if (!list.containsKey(ipAddr)) {
		    					ArrayList<byte[]> ports = new ArrayList<byte[]>();
		    					list.put(ipAddr, ports);
		    				}
		    				ArrayList<byte[]> ports = list.get(ipAddr);
		    				ports.add(intf.getPortName());
		        		}
	        		}
	        	}
	        }
        }
        return list;
    }


	/**
	 * 指定したUSBデバイスと同じ物が存在しているかのチェック
	 */
    SxuptpDevice findUsbDevice(SxServer server, SxUsbDevice sxDevice)
    {
    	SxuptpDevice connectedDevice = null;
    	Iterator<SxuptpDevice> it = deviceList.iterator();
   		while(it.hasNext()) {
   			SxuptpDevice dev = it.next();
	    	// Matches ids and locations as getUsbDevice does, and also requires every interface of
	    	// the candidate to have the server's IP address; an empty interface list counts as the
	    	// same server.
	    	if (sxDevice.getProductId() == dev.getProductId()
					&& sxDevice.getVendorId() == dev.getVendorId()) {
	    		String location = dev.getUsbLocation();
	    		boolean findLocation = true;
	    		Iterator<SxUsbInterface> ite = sxDevice.usbinterface.iterator();
	    		while(ite.hasNext()) {
					SxUsbInterface sxusbinterface = ite.next();
					SxLog.i(String.valueOf(sxusbinterface.location));
					if (!location.contains(String.valueOf(sxusbinterface.location))) {
						findLocation = false;
						break;
					}
				}
				if (findLocation) {
		    		ArrayList<SxuptpInterface> intfArray = dev.getConnectedInterfaces();
		    		if (intfArray != null) {

		    			boolean isSameServer = true;
						Iterator<SxuptpInterface> iti = intfArray.iterator();
						while (iti.hasNext()) {
							SxuptpInterface intf = iti.next();
							int ipAddress = intf.getIpAddress();
		    				if (ipAddress != server.getIpAddress()) {
		    					isSameServer = false;
		    					break;
		    				}
						}
						if (isSameServer) {
							connectedDevice = dev;
							break;
						}
		    		}
				}
	    	}
   		}
    	return connectedDevice;
    }


	/**
	 * 接続が切れた場合のコールバック
	 * @param intf イベントを発生したインターフェースクラスのインスタンス
	 */
    @Override
    public void onConnectionLost(SxuptpInterface intf) {
    	SxLog.d("onConnectionLost at :" + intf.getIpAddress());
   		// The owning device is found by identity, not equality, of the interface object.
   		SxuptpDevice device = null;

   		if ((deviceList != null) && (deviceList.size()> 0)) {
			Iterator<SxuptpDevice> it = deviceList.iterator();
			while (it.hasNext() && device == null) {
				SxuptpDevice dev = it.next();
				ArrayList<SxuptpInterface> interfaces = dev.getConnectedInterfaces();
				if (interfaces != null) {
						Iterator<SxuptpInterface> iti = interfaces.iterator();
						while (iti.hasNext()) {
							SxuptpInterface itf = iti.next();
							if ( itf == intf ) {
								device = dev;
								SxLog.d("Lost Device is " + device.getDeviceName());
								break;
							}
						};
				}
			};
   		}

    	//リスナ経由でイベントをコレクションに通知
    	if ((listener != null) && (device != null)) {

        	// The listener is told only if it has not been collected and a registered device owns
        	// the interface.
        	SxuptpManagerEventListeber l = listener.get();
        	if (l != null) {
        		l.onDeviceDisconnected(device);
        	}

        }
    }



    //以下メンバ定義
    private JcpCommand jcpCommand; //J&Pコマンドクラスのインスタンス
    /**
     * Weak, so this manager does not keep the listener alive.
     */
    private WeakReference<SxuptpManagerEventListeber> listener; //SxuptpManagerEventListebarの弱参照
    private ArrayList<SxuptpDevice> deviceList = new ArrayList<SxuptpDevice>(); //接続デバイスの一覧
    /**
     * Filled by connectionRequested on the client thread and polled by connectDevice.
     */
    private ConcurrentLinkedQueue<SxuptpConnectionRequest> requestQueue = new ConcurrentLinkedQueue<SxuptpConnectionRequest>(); //接続要求リクエスト
    /**
     * One cached connection per device, filled by openDevice and cleared by disconnectDevice.
     */
    private HashMap<SxuptpDevice, SxuptpDeviceConnection> connectionList = new HashMap<SxuptpDevice, SxuptpDeviceConnection>();

}
