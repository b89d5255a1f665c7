package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;

/**
 * SXUPTP用エンドポイントクラス
 *
 */
class SxuptpEndpoint extends UsbEndpoint {
	
	private SxuptpDriver	sxuptpDriver;

	private EndpointDescriptor	descriptor;
	/**
	 * コンストラクタ
	 * @param driver Sxuptpドライバクラス
	 */
	SxuptpEndpoint(SxuptpDriver driver){
		sxuptpDriver = driver;
	}
	
	/* (非 Javadoc)
	 * @see UsbEndpoint#getAddress()
	 */
	public int getAddress(){
		return descriptor.getEndpointAddress();
	}
	
	/* (非 Javadoc)
	 * @see UsbEndpoint#getAttributes()
	 */
	public int getAttributes(){
		return descriptor.getAttributes();
	}
	
	/* (非 Javadoc)
	 * @see UsbEndpoint#getDirection()
	 */
	public int getDirection(){
		int address = descriptor.getEndpointAddress();
		return (address & 0x80);
	}
	
	/* (非 Javadoc)
	 * @see UsbEndpoint#getInterval()
	 */
	public int getInterval(){
		return descriptor.getInterval();
	}
	
	/* (非 Javadoc)
	 * @see UsbEndpoint#getEndpointNumber()
	 */
	public int getEndpointNumber(){
		int address = descriptor.getEndpointAddress();
		return (address & 0xf);
	}
	
	/* (非 Javadoc)
	 * @see UsbEndpoint#getMaxPacketSize()
	 */
	public int getMaxPacketSize(){
		return descriptor.getMaxPacketSize();
	}
	
	/* (非 Javadoc)
	 * @see UsbEndpoint#getType()
	 */
	public int getType(){
		return (descriptor.getAttributes() & 0x3);
	}
	
	/**
	 * Set Endpoint descriptor
	 * @param buff ディスクリプタバイナリ
	 */
	void setDescriptor(ByteBuffer buff){
		descriptor = new EndpointDescriptor(buff);
	}
	
	/**
	 * Get Endpoint descriptor
	 * @return エンドポイントディスクリプタ
	 */
	EndpointDescriptor getDescriptor(){
		return descriptor;
	}
	
	/**
	 * Getter of java driver object
	 * @return Sxuptpドライバ
	 */
	SxuptpDriver getDriver(){
		return sxuptpDriver;
	}
}
