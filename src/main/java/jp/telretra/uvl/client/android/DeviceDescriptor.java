/*
 * Exposes the fields of a device descriptor at fixed offsets 0 to 17, so the buffer must hold at
 * least 18 bytes. Each field is masked to unsigned, and 16-bit fields are read little-endian
 * through the base class. toString prints them for logging, with version and ID fields in hex.
 */
package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;

/**
 * デバイスデスクリプタ
 */
class DeviceDescriptor extends Descriptor {
    DeviceDescriptor(ByteBuffer buff) {
        super(buff);
    }

    int getUsbVersion(){
        // Bytes 0x00 and 0x02 give 0x0200, which toString prints as 200 for USB 2.0.
        return descriptorInfo.getShort(2) & 0xffff;
    }

    int getDeviceClass() {
        return descriptorInfo.get(4) & 0xff;
    }

    int getDeviceSubClass(){
        return descriptorInfo.get(5) & 0xff;
    }

    int getDeviceProtocol() {
        return descriptorInfo.get(6) & 0xff;
    }

    int getMaxPacketSize0(){
        return descriptorInfo.get(7) & 0xff;
    }

    /**
     * The vendor ID, product ID and device version sit at offsets 8, 10 and 12, two bytes each,
     * low byte first.
     */
    int getVendorId(){
        return descriptorInfo.getShort(8) & 0xffff;
    }
    int getProductId(){
        return descriptorInfo.getShort(10) & 0xffff;
    }
    int getDeviceVersion(){
        return descriptorInfo.getShort(12) & 0xffff;
    }
    /**
     * These three are string descriptor indexes, not the strings themselves. They can be passed to
     * DefaultControlPipe.getString, and 0 means no string.
     */
    int getManufacturerStringIndex(){
        return descriptorInfo.get(14) & 0xff;
    }
    int getProductStringIndex(){
        return descriptorInfo.get(15) & 0xff;
    }
    int getSerialStringIndex(){
        return descriptorInfo.get(16) & 0xff;
    }
    int getNumConfigurations(){
        return descriptorInfo.get(17) & 0xff;
    }

    @Override
    public String toString() {
        // Fields print in decimal except the USB version, vendor ID, product ID and device
        // version, which print in hex.
        return String.format("Length      :%4d%n" +
                "DescType    :%4d%n" +
                "USB BCD     :%4x%n" +
                "Class       :%4d%n" +
                "SubClass    :%4d%n" +
                "Protocol    :%4d%n" +
                "PacketSize  :%4d%n" +
                "Vender ID   :%4x%n" +
                "Product ID  :%4x%n" +
                "Deivce BCD  :%4x%n" +
                "Manufacturer:%4d%n" +
                "Product     :%4d%n" +
                "Serial Num  :%4d%n" +
                "Config Num  :%4d%n",
                getLength(),
                getDescriptorType(),
                getUsbVersion(),
                getDeviceClass(),
                getDeviceSubClass(),
                getDeviceProtocol(),
                getMaxPacketSize0(),
                getVendorId(),
                getProductId(),
                getDeviceVersion(),
                getManufacturerStringIndex(),
                getProductStringIndex(),
                getSerialStringIndex(),
                getNumConfigurations() );
    }
}
