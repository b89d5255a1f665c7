/*
 * Reads the standard USB interface descriptor fields at bytes 2 to 8 of the buffer held by the
 * parent class, each as an unsigned value, and formats them for logging.
 */
package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;

/**
 * USBデバイス情報のUSBインターフェース情報を格納するクラス<br/>
 * このクラスは{@link Descriptor}クラスの子クラスです
 */
class InterfaceDescriptor extends Descriptor {

	/**
	 * コンストラクタ
	 * @param buff USBインターフェースの情報のDevice Attach Informationの記述
	 */
	InterfaceDescriptor(ByteBuffer buff) {
		super(buff);
	}
	
	public int getInterfaceNumber() {
		// Each getter masks with 0xff, so a byte of 0xFF reads as 255 rather than -1.
		return descriptorInfo.get(2) & 0xff;
	}
	
	public int getAlternateSetting() {
		return descriptorInfo.get(3) & 0xff;
	}
	
	public int getNumEndpoints() {
		return descriptorInfo.get(4) & 0xff;
	}
	
	public int getInterfaceClass() {
		return descriptorInfo.get(5) & 0xff;
	}
	
	public int getInterfaceSubClass() {
		return descriptorInfo.get(6) & 0xff;
	}
	
	public int getInterfaceProtocol() {
		return descriptorInfo.get(7) & 0xff;
	}
	
	public int getInterfaceStringIndex() {
		return descriptorInfo.get(8) & 0xff;
	}
	
	@Override
	public String toString() {
		// Lists length and type from the parent class first, then every interface field, one per
		// line.
		return (String.format("Length       :%4d%nDescType     :%4d%nIntf Number  :%4d%nAlternate    :%4d%n" + 
				  		"EndPoint Num :%4d%nIntf Class   :%4d%nIntf Subclass:%4d%nIntf Protocpl:%4d%n" +
				  		"Intf Index   :%4d%n", 
				  		getLength(), getDescriptorType(), getInterfaceNumber(),
				  		getAlternateSetting(), getNumEndpoints(), getInterfaceClass(),
				  		getInterfaceSubClass(), getInterfaceProtocol(), getInterfaceStringIndex()));
	}
}
