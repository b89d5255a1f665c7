/*
 * Reads a received packet in the big-endian layout written by DisconnectionRequest.createPacket.
 * Each accessor reads one field at a fixed offset from the wrapped array. Scalar fields use
 * absolute gets; byte fields set the position, copy the bytes, and put the position back to 0, so
 * calls can come in any order.
 */
package jp.telretra.uvl.client.android;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class DisconnectionRequestBlock {
    private ByteBuffer buffer;

    /**
     * Wraps the array without copying, so refilling that array changes what every accessor
     * returns.
     */
    DisconnectionRequestBlock(byte[] data) {
        buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Returns the wrapped array itself.
     */
    byte[] getBytes() {
        return buffer.array();
    }

    char conditionNumber() {
        return buffer.getChar(0x00);
    }

    char magicNumber() {
        return buffer.getChar(0x02);
    }

    char dataSize() {
        return buffer.getChar(0x04);
    }

    char version() {
        return buffer.getChar(0x06);
    }

    char messageId() {
        return buffer.getChar(0x08);
    }

    byte[] udsEthernet() {
        byte[] data = new byte[6];
        ((Buffer) buffer).position(0x0e);
        buffer.get(data);
        ((Buffer) buffer).position(0);
        return data;
    }

    InetAddress udsIpAddress() {
        InetAddress address = null;
        // Type 4 reads an int at 0x18 and converts it, type 16 reads 16 bytes, and any other type
        // gives null, as does a failed conversion.
        int type = buffer.getInt(0x14);
        if (type == 4) {
            int ip = buffer.getInt(0x18);
            address = DisconnectionRequestInformation.ipToObject(ip);
        } else if (type == 16) {
            byte[] bytes = new byte[16];
            ((Buffer) buffer).position(0x18);
            buffer.get(bytes);
            ((Buffer) buffer).position(0);
            try {
                address = Inet6Address.getByAddress(bytes);
            } catch (Exception e) {
            }
        }

        return address;
    }

    short deviceVid() {
        return buffer.getShort(0x28);
    }

    short devicePid() {
        return buffer.getShort(0x2a);
    }

    /**
     * Reads the full 64-byte field and leaves the end of the text to JcpCommon.byteToString.
     */
    String deviceName() {
        byte[] data = new byte[64];
        ((Buffer) buffer).position(0x2c);
        buffer.get(data);
        ((Buffer) buffer).position(0);
        return JcpCommon.byteToString(data);
    }

    byte[] location() {
        byte[] data = new byte[16];
        ((Buffer) buffer).position(0x6c);
        buffer.get(data);
        ((Buffer) buffer).position(0);
        return data;
    }

    int remainingTime() {
        return buffer.getInt(0x7c);
    }

    String hostName() {
        byte[] data = new byte[64];
        ((Buffer) buffer).position(0x80);
        buffer.get(data);
        ((Buffer) buffer).position(0);
        return JcpCommon.byteToString(data);
    }

    /**
     * Sender's own address, read with the same type rule as udsIpAddress but at 0xc0 and 0xc4.
     */
    InetAddress hostAddress() {
        InetAddress address = null;
        int type = buffer.getInt(0xc0);
        if (type == 4) {
            int ip = buffer.getInt(0xc4);
            address = DisconnectionRequestInformation.ipToObject(ip);
        } else if (type == 16) {
            byte[] bytes = new byte[16];
            ((Buffer) buffer).position(0xc4);
            buffer.get(bytes);
            ((Buffer) buffer).position(0);
            try {
                address = Inet6Address.getByAddress(bytes);
            } catch (Exception e) {
            }
        }

        return address;
    }

    short extDataSize() {
        return buffer.getShort(0xd8);
    }

    byte[] extData() {
        byte[] data = null;

        // The size is a signed short, so zero or a negative value gives null. A size beyond the
        // end of the array makes get throw.
        int size = extDataSize();
        if (size > 0) {
            data = new byte[size];
            ((Buffer) buffer).position(0xda);
            buffer.get(data);
            ((Buffer) buffer).position(0);
        }

        return data;
    }
}
