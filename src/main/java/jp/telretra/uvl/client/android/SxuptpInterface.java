/*
 * Represents one remote interface reached over TCP; constructing it with a request creates the
 * SxuptpDriver, which connects at once and starts its receive thread. Descriptor bytes given to
 * setDescriptor are split per alternate setting into the interface descriptor, its endpoints (each
 * bound to this driver) and other descriptors. The getters answer for the setting chosen by
 * setInterface, and getRawDescriptor joins the stored bytes back together. The interface is the
 * driver's listener and passes a closed connection on to its own listener as onConnectionLost.
 */
package jp.telretra.uvl.client.android;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * SXUPTPのインターフェースクラス
 * 
 */
class SxuptpInterface extends UsbInterface implements SxuptpDriverEventListener{
	
	/**
	 * インターフェースナンバー
	 */
	private int				interfaceNumber = 0;
	/**
	 * Ethernetポートの場合のポート名
	 */
	private byte[]			portName = null;
	/**
	 * カレントのインターフェースセッティング
	 */
	private int				currentSetting = 0;
	/**
	 * 当該SxuptpInterfaceオブジェクトが存在していたら
	 * TCP接続を行う
	 */
	private SxuptpDriver			sxuptpDriver;
	/**
	 * Set only through the constructor and read back by the getters below.
	 */
	private byte[]					ethernet = null;
	private int						ipAddress = 0;
	private UsbLocationInfo			locationInfo = null; 
	private boolean					isExpanded = false;
	private boolean					hasSka = false;

	/**
	 * Three maps keyed by alternate setting; setDescriptor fills all three under the same key.
	 */
	private HashMap<Integer, InterfaceDescriptor>	descriptorList;
	private HashMap<Integer, ArrayList<SxuptpEndpoint> >			endpointList;
	private HashMap<Integer, ArrayList<byte[]> >		otherDescriptors;
	
	/**
	 * Held weakly so this interface does not keep its listener alive.
	 */
	private WeakReference<SxuptpInterfaceEventListener>	listener;
	
	/**
	 * コンストラクタ
	 * <p>SX用コネクションリクエスト、Ethernetポート情報を指定して生成</p>
	 * @param request SXコネクションリクエスト
	 * @param ethernetAddress Ethernetアドレス
	 * @param portName ポート名
	 * @param isExpanded パケットの拡張フラグ
	 * @param hasSka SKAサポート有無
	 * @param listener コールバック先
	 */
	SxuptpInterface(final SxuptpConnectionRequest request, final byte[] ethernetAddress, final byte[] portName, final boolean isExpanded, final boolean hasSka,
			SxuptpInterfaceEventListener listener){
		descriptorList = new HashMap<Integer, InterfaceDescriptor>();
		endpointList = new HashMap<Integer, ArrayList<SxuptpEndpoint> >();
		otherDescriptors = new HashMap<Integer, ArrayList<byte[]> >();
		if( listener != null )
			this.listener = new WeakReference<SxuptpInterfaceEventListener>(listener);
		// Without a request no driver is created, so getSxuptpDriver returns null and endpoints
		// built later hold a null driver.
		if( request != null ){
			this.sxuptpDriver = new SxuptpDriver(request, this);
			// set Location information
			locationInfo = request.getLocationInfo();
			// get MULTI Interface number
			if( locationInfo.hasMultiInterface() ){
				// Takes the single character after the first 'M' (else 'm') of the location text
				// as the interface number, so "...M2" gives 2 and "M12" gives 1; with neither
				// letter it stays 0.
				String locat = locationInfo.toString();
				int preFix = locat.indexOf("M");
				if( preFix < 0 ){
					preFix = locat.indexOf("m");
				}
				if( preFix >= 0 ){
					String number = locat.substring(preFix + 1, preFix + 2);
					interfaceNumber = Integer.parseInt(number);
				}
			}
			ipAddress = request.getIpAddress();
		}
		this.ethernet = ethernetAddress;
		this.portName = portName;
		this.isExpanded = isExpanded;
		this.hasSka = hasSka;
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable{
		descriptorList.clear();
		endpointList.clear();
		super.finalize();
	}

	/* (非 Javadoc)
	 * @see UsbInterface#getEndpoint(int)
	 */
	public UsbEndpoint getEndpoint(int index){
		ArrayList<SxuptpEndpoint> list;
		// The index counts within the current setting; an out-of-range index or an unknown setting
		// gives null.
		list = endpointList.get(currentSetting);
		if( (list != null) && (list.size() > index) && (index >= 0) ){
			return list.get(index);
		}
		return null;
	}

	/* (非 Javadoc)
	 * @see UsbInterface#getEndpointCount()
	 */
	public int getEndpointCount(){
		ArrayList<SxuptpEndpoint> list;
		list = endpointList.get(currentSetting);
		if( list != null ){
			return list.size();
		}
		return 0;
	}

	/* (非 Javadoc)
	 * @see UsbInterface#getId()
	 */
	public int getId(){
		// -1 when no descriptor is held for the current setting.
		InterfaceDescriptor descriptor = descriptorList.get(currentSetting);
		if( descriptor != null )
			return descriptor.getInterfaceNumber();
		else
			return -1;
	}

	/* (非 Javadoc)
	 * @see UsbInterface#getInterfaceClass()
	 */
	public int getInterfaceClass(){
		// Class and subclass fall back to 0xff and protocol to 0 when nothing is held for the
		// current setting.
		InterfaceDescriptor descriptor = descriptorList.get(currentSetting);
		if( descriptor != null )
			return descriptor.getInterfaceClass();
		else
			return 0xff;
	}

	/* (非 Javadoc)
	 * @see UsbInterface#getInterfaceProtocol()
	 */
	public int getInterfaceProtocol(){
		InterfaceDescriptor descriptor = descriptorList.get(currentSetting);
		if( descriptor != null )
			return descriptor.getInterfaceProtocol();
		else
			return 0;
	}

	/* (非 Javadoc)
	 * @see UsbInterface#getInterfaceSubclass()
	 */
	public int getInterfaceSubclass(){
		InterfaceDescriptor descriptor = descriptorList.get(currentSetting);
		if( descriptor != null )
			return descriptor.getInterfaceSubClass();
		else
			return 0xff;
	}
	
	/**
	 * Java driver instance getter
	 * @return Sxuptpドライバ
	 */
	SxuptpDriver getSxuptpDriver(){
		return sxuptpDriver;
	}
	
	/**
	 * Getter for interface number
	 * @return インターフェースナンバー
	 */
	int getInterfaceNumber(){
		return interfaceNumber;
	}
	
	/**
	 * インターフェースディスクリプタとエンドポイントディスクリプタのセット
	 * @param buff ディスクリプタバイナリ
	 */
	void setDescriptor(ByteBuffer buff){
		// Expects the buffer positioned at a descriptor whose byte 0 is its length and byte 1 its
		// type; only type 0x04 (interface) is taken. After it, descriptors are consumed until the
		// buffer ends or reaches the next interface (0x04) or configuration (0x02) descriptor,
		// which is left unread for the next call. Endpoint descriptors (0x05) become
		// SxuptpEndpoint objects and the rest are kept raw; a repeated alternate setting replaces
		// the earlier entries.
		int position = buff.position();
		int size = 0;
		// Absolute get leaves the position unchanged; the bytes are consumed below with relative
		// gets.
		int type = buff.get(position + 1);
		if( type == 0x04 ){
			size = buff.get(position + 0);
			byte[] intfBytes = new byte[size];
			for( int i = 0; i < size; ++i ){
				intfBytes[i] = buff.get();
			}
			InterfaceDescriptor descriptor = new InterfaceDescriptor(ByteBuffer.wrap(intfBytes));
			int alt = descriptor.getAlternateSetting();
			descriptorList.put(alt, descriptor);
			ArrayList<SxuptpEndpoint> endpoints = new ArrayList<SxuptpEndpoint>(descriptor.getNumEndpoints());
			ArrayList<byte[]> otherList = new ArrayList<byte[]>();
			boolean isNextInterface = false;
			while( buff.hasRemaining() && (isNextInterface == false) ){
				boolean endpointFlag = false;
				position = buff.position();
				type = buff.get(position + 1);
				switch( type ){
				case 0x02:
				case 0x04:
					isNextInterface = true;
					SxLog.w(String.format("Not children %d", type));
					// Continues without reading, so the position stays on this descriptor and the
					// loop condition ends the scan.
					continue;
				case 0x05:
					endpointFlag = true;
					break;
				default:
					break;
				}
				size = buff.get(position + 0);
				byte[] endBytes = new byte[size];
				for( int i = 0; i < size; ++i ){
					endBytes[i] = buff.get();
				}
				if( endpointFlag ){
					SxuptpEndpoint endpoint = new SxuptpEndpoint(sxuptpDriver);
					endpoint.setDescriptor(ByteBuffer.wrap(endBytes));
					endpoints.add(endpoint);
				}
				else{
					otherList.add(endBytes);
				}
			}
			endpointList.put(alt, endpoints);
			otherDescriptors.put(alt, otherList);
		}
		else{
			SxLog.w(String.format("Descriptor not interface (%d)", type));
		}
	}
	
	/**
	 * インターフェース、エンドポイントディスクリプタのバイナリ取得
	 * @return ディスクリプタバイナリ
	 */
	byte[] getRawDescriptor(){
		// Per alternate setting, in the HashMap's key order, writes the first 9 bytes of the
		// interface descriptor, then its other descriptors, then its endpoint descriptors; other
		// descriptors thus come before endpoints whatever their input order. One setting with a
		// 9-byte interface, one 5-byte other descriptor and two 7-byte endpoints yields 28 bytes.
		byte[][] intfDescriptors = new byte[descriptorList.size()][];
		int byteCount = 0;
		int i = 0, j;
		Set<Integer> keys = descriptorList.keySet();
		Integer alt;
		for( Iterator<Integer> it = keys.iterator();
				it.hasNext(); ){
			alt = it.next();
			InterfaceDescriptor intf = descriptorList.get(alt);
			ArrayList<SxuptpEndpoint> endpoints = endpointList.get(alt);
			ArrayList<byte[]> otherList = otherDescriptors.get(alt);
			int epCount = 0;
			if( endpoints != null )
				epCount = endpoints.size();
			int otherCount = 0;
			if( otherList != null )
				otherCount = otherList.size();
			// A first pass sizes each block so the copy below fills an exact array.
			int desLength = 9;
			if( otherList != null ){
				byte[] others;
				for( j = 0; j < otherCount; ++j ){
					others = otherList.get(j);
					desLength += others.length;
				}
			}
			if( endpoints != null ){
				for( j = 0; j < epCount; ++j ){
					desLength += endpoints.get(j).getDescriptor().getRawDescriptor().length;
				}
			}
			intfDescriptors[i] = new byte[desLength];
			int dst = 0;
			System.arraycopy(intf.getRawDescriptor(), 0, intfDescriptors[i], dst, 9);
			dst += 9;
			if( otherList != null ){
				byte[] others;
				for( j = 0; j < otherCount; ++j ){
					others = otherList.get(j);
					System.arraycopy(others, 0, intfDescriptors[i], dst, others.length);
					dst += others.length;
				}
			}
			if( endpoints != null ){
				EndpointDescriptor endpoint;
				for( j = 0; j < epCount; ++j ){
					endpoint = endpoints.get(j).getDescriptor();
					System.arraycopy(endpoint.getRawDescriptor(), 0, intfDescriptors[i], dst, endpoint.getRawDescriptor().length);
					dst += endpoint.getRawDescriptor().length;
				}
			}
			byteCount += desLength;
			++i;
		}
		byte[] totalDescriptor = new byte[byteCount];
		int c = 0;
		for( i = 0; i < intfDescriptors.length; ++i ){
			System.arraycopy(intfDescriptors[i], 0, totalDescriptor, c, intfDescriptors[i].length);
			c += intfDescriptors[i].length;
		}
		return totalDescriptor;
	}
	
	/**
	 * インターフェースセッティングの選択
	 * @param alt オルタネートセッティング
	 */
	void setInterface(int alt){
		// An unknown alternate setting is ignored and the current one kept.
		if( descriptorList.containsKey(alt) )
			currentSetting = alt;
	}
	
	/**
	 * Disconnect TCP socket
	 */
	void disconnect(){
		// The driver's thread leaves its loop once it sees the socket gone, and unless
		// preDisconnect was called on the driver first it reports back here through
		// onConnectionClosed. The reference is cleared, so call this once per interface.
		sxuptpDriver.closeSocket();
		sxuptpDriver = null;
	}
	
	/**
	 * ポート名のゲッター
	 * @return ポート名
	 */
	byte[] getPortName(){
		return portName;
	}
	
	/**
	 * Ethernet Address getter
	 * @return Ethernetアドレス
	 */
	byte[] getEthernetAddress(){
		return ethernet;
	}
	
	/**
	 * IP Address getter
	 * @return IPアドレス
	 */
	int getIpAddress(){
		return ipAddress;
	}
	
	/**
	 * パケットの拡張フラグ getter
	 * @return パケットの拡張フラグ
	 */
	boolean isExpandedJcp(){
		return isExpanded;
	}
	
	/**
	 * check SKA support
	 * @return SKAサポート有無
	 */
	boolean hasSka(){
		return hasSka;
	}
	
	/**
	 * get location information
	 * @return ロケーション情報
	 */
	UsbLocationInfo getLocationInfo(){
		return locationInfo;
	}
	
	/* SxuptpDriverEventListener override methods */
	public void onConnectionClosed(){
		// Runs on the driver's receive thread; the listener is skipped if it was never given or
		// has been collected.
		SxLog.d("call onConnectionClosed in interface");
		SxuptpInterfaceEventListener listener = null;
		if( this.listener != null ){
			listener = this.listener.get();
		}
		if( listener != null ){
			listener.onConnectionLost(this);
		}
	}
}
