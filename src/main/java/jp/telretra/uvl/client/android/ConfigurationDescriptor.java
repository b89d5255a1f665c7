/*
 * Reads a configuration descriptor's fields from fixed byte offsets of the wrapped buffer, masking
 * each to an unsigned value, and formats them in toString for logging. Its 16-bit field uses the
 * little-endian order the base class sets.
 */
package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;

/**
 * コンフィグレーションデスクリプタ
 */
class ConfigurationDescriptor extends Descriptor {
    ConfigurationDescriptor(ByteBuffer buff) {
        super(buff);
    }

    int getTotalLength(){
        // Two bytes at offsets 2 and 3, low byte first: 0x22 then 0x00 give 34.
        return descriptorInfo.getShort(2) & 0xffff;
    }

    int getNumInterfaces(){
        return descriptorInfo.get(4) & 0xff;
    }

    int getConfigurationValue(){
        return descriptorInfo.get(5) & 0xff;
    }

    int getConfigurationStringIndex(){
        return descriptorInfo.get(6) & 0xff;
    }

    int getAttributes(){
        return descriptorInfo.get(7) & 0xff;
    }

    int getMaxPower(){
        return descriptorInfo.get(8) & 0xff;
    }
    @Override
    public String toString() {
        // Attributes print in hex, and every other field prints in decimal.
        return String.format("Length       :%4d%n" +
                "DescType     :%4d%n" +
                "Total Length :%4d%n" +
                "Interface Num:%4d%n" +
                "Config Value :%4d%n" +
                "COnfig Index :%4d%n" +
                "Attributes   :%4x%n" +
                "Max Power    :%4d",
                getLength(),
                getDescriptorType(),
                getTotalLength(),
                getNumInterfaces(),
                getConfigurationValue(),
                getConfigurationStringIndex(),
                getAttributes(),
                getMaxPower());
    }
}
