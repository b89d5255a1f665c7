/*
 * Base for descriptors that read fields from a ByteBuffer. The constructor switches that buffer
 * itself to little-endian, so the caller's buffer changes too.
 */
package jp.telretra.uvl.client.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ディスクリプタの基本クラス
 */
abstract class Descriptor {
    protected ByteBuffer descriptorInfo;

    protected Descriptor(ByteBuffer buff) {
        descriptorInfo = buff;
        descriptorInfo.order(ByteOrder.LITTLE_ENDIAN);
    }

    int getLength() {
        return descriptorInfo.get(0);
    }

    byte getDescriptorType() {
        return descriptorInfo.get(1);
    }

    byte[] getRawDescriptor() {
        // Returns the whole backing array, regardless of position or limit.
        return descriptorInfo.array();
    }

    protected void finalize() throws Throwable {
        ((Buffer) descriptorInfo).clear();
        super.finalize();
    }

}
