/*
 * Reads endpoint fields from a USB descriptor held by the parent class, as unsigned values at
 * bytes 2, 3, 4–5 and 6 of the standard endpoint layout.
 */
package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;

class EndpointDescriptor extends Descriptor {
	EndpointDescriptor(ByteBuffer buff) {
		super(buff);
	}
	
	int getEndpointAddress() {
		return descriptorInfo.get(2) & 0xff;
	}
	
	int getAttributes() {
		return descriptorInfo.get(3) & 0xff;
	}
	
	int getMaxPacketSize() {
		// Masking keeps the 16-bit value unsigned: a short of 0x8000 gives 32768, not -32768; its
		// byte order is that of the buffer.
		return 0xffff & descriptorInfo.getShort(4);
	}
	
	int getInterval() {
		return descriptorInfo.get(6) & 0xff;
	}
	
	@Override
	public String toString() {
		return (String.format("Length    :%4d%nDescType  :%4d%nAddress   :%4d%nAttributes:%4x%nMax Packet:%4d%nInterval  :%4d%n", 
							getLength(), getDescriptorType(), getEndpointAddress(), 
							getAttributes(), getMaxPacketSize(), getInterval()));
	}
}
