/*
 * Models a USB device reached through one or more interfaces that each carry an IP address and a
 * driver, and exposes it through the USB device API. The constructor stores the first interface
 * and its location bytes, and addInterface appends up to sixteen in total. initialize must run
 * before the descriptor-based getters. It picks interface number zero's driver for the default
 * control pipe, reads the device, configuration and string descriptors, and builds the
 * configuration list. setConfig and getInterface share currentConfiguration as an index into that
 * list, and getRawDescriptors serializes the descriptors back into one byte array.
 */
package jp.telretra.uvl.client.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

class SxuptpDevice extends UsbDevice {

	/**
	 * Index into configurationList, not a bConfigurationValue; it starts at the first
	 * configuration read.
	 */
	private int currentConfiguration = 0;
	private int deviceId;
	private ArrayList<SxuptpConfiguration> configurationList;
	private DeviceDescriptor descriptor;
	private String product;
	private String serial;
	private String manufacture;
	/**
	 * Fixed 256-char buffer holding the location text of every stored interface back to back; the
	 * first zero char marks its end and anything past 256 chars is dropped.
	 */
	private char[] locationInfo;
	private ArrayList<SxuptpInterface> interfaceList = null;
	/**
	 * Created by initialize and null until then.
	 */
	private DefaultControlPipe zeroPipe = null;

	SxuptpDevice(SxuptpInterface intf) {

		// Instance create
		if (interfaceList == null) {
			interfaceList = new ArrayList<SxuptpInterface>(16);
		}
		locationInfo = new char[256];

		byte[] loc = intf.getLocationInfo().getArray();
		// Copying stops at the first zero byte, the end of the source or 256 chars; masking widens
		// each byte as unsigned, so 0xE9 becomes char 233 instead of a negative value.
		for (int i = 0; i < locationInfo.length && i < loc.length && loc[i] != 0; i++) {
			locationInfo[i] = (char) (loc[i] & 0xFF);
		}

		// Add first interface
		interfaceList.add(intf);
	}

	@Override
	public int getDeviceId() {
		return deviceId;
	}
	
	void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public int getDeviceClass() {
		// descriptor is only set by initialize, so this and the other descriptor getters throw
		// NullPointerException before it runs or if its first read failed.
		return descriptor.getDeviceClass();
	}

	@Override
	public String getDeviceName() {
		String s = null;

		SxuptpInterface intf = (SxuptpInterface) getInterface(0);
		if (intf != null) {
			SxuptpDriver driver = intf.getSxuptpDriver();
			if (driver != null) {
				int ipAddr = intf.getIpAddress();
				int ip0 = (ipAddr >> 24) & 0xFF;
				int ip1 = (ipAddr >> 16) & 0xFF;
				int ip2 = (ipAddr >>  8) & 0xFF;
				int ip3 = ipAddr & 0xFF;
				s = String.format("%d.%d.%d.%d:%d", ip0, ip1, ip2, ip3, driver.getDeviceAddress());
			}
		}
		return s;
	}

	@Override
	public int getDeviceProtocol() {
		return descriptor.getDeviceProtocol();
	}

	@Override
	public int getDeviceSubclass() {
		return descriptor.getDeviceSubClass();
	}

	@Override
	public UsbInterface getInterface(int index) {

		// currentConfiguration is a list index; setConfig maps the bConfigurationValue to it.
		SxuptpConfiguration config = configurationList.get(currentConfiguration);
		return config.getInterface(index);
	}

	@Override
	public int getInterfaceCount() {

		SxuptpConfiguration config = configurationList.get(currentConfiguration);
		// The count comes from the active configuration descriptor, not from how many interfaces
		// were added.
		return config.getDescriptor().getNumInterfaces();
	}

	@Override
	public int getProductId() {
		return descriptor.getProductId();
	}

	@Override
	public int getVendorId() {
		return descriptor.getVendorId();
	}

	void addInterface(SxuptpInterface intf) {
		// Interfaces beyond the sixteenth are ignored without notice, neither stored nor added to
		// the location text.
		if (interfaceList.size() < 16) {
			interfaceList.add(intf);

			// Find the end of the current location string
			int offset = 0;
			for (; offset < locationInfo.length;) {
				if (locationInfo[offset] == 0) {
					break;
				}
				offset++;
			}

			byte[] loc = intf.getLocationInfo().getArray();
			// bordor is the room left in the buffer; the new location is appended right after the
			// existing text with no separator.
			int bordor = locationInfo.length - offset;
			for (int i = 0; i < bordor && i < loc.length && loc[i] != 0; i++) {
				locationInfo[offset+i] = (char) (loc[i] & 0xFF);
			}
		}
	}

	void disconnect() {

		// Interfaces are disconnected in the order they were added, then the list is emptied,
		// which callers holding getConnectedInterfaces also see.
		int count = interfaceList.size();
		for (int i = 0; i < count; i++) {
			SxuptpInterface intf = interfaceList.get(i);
			// Disconnect
			intf.disconnect();
		}

		// clear list
		interfaceList.clear();
	}

	SxuptpConfiguration getActiveConfiguration() {
		return configurationList.get(currentConfiguration);
	}

	DefaultControlPipe getDefaultControlPipe() {
		return zeroPipe;
	}

	DeviceDescriptor getDeviceDescriptor() {
		return descriptor;
	}

	byte[] getRawDescriptors() {
		// One slot per configuration, each sized by that configuration's wTotalLength.
		byte[][] descriptors = new byte[configurationList.size()][];

		// Device descriptor
		int length = 18;

		// Configuration descriptor
		int configCount = configurationList.size();
		for (int i = 0; i < configCount; i++) {

			// Write position inside configDescriptor; headers and interface blocks are packed one
			// after another.
			int byteCount = 0;

			SxuptpConfiguration sxConfig = configurationList.get(i);
			ConfigurationDescriptor config = sxConfig.getDescriptor();

			// Configuration descriptor initialize
			byte[] configDescriptor = new byte[Math.max(config.getTotalLength(), 0)];

			// Configuration descriptor
			byte[] configBytes = config.getRawDescriptor();
			// The header copy is limited by bLength, the raw bytes available and the buffer size,
			// so a short or negative field cannot overrun; with bLength 9 and total 32, 9 bytes
			// are copied.
			int headLength = Math.min(Math.max(config.getLength(), 0),
					Math.min(configBytes.length, configDescriptor.length));
			System.arraycopy(configBytes, 0, configDescriptor, 0, headLength);
			byteCount += headLength;

			// Interface descriptor
			int intfCount = config.getNumInterfaces();
			for (int j = 0; j < intfCount; j++) {
				SxuptpInterface intf = sxConfig.getInterface(j);
				if (intf != null) {

					byte[] intfBytes = intf.getRawDescriptor();
					// Interface bytes that would pass wTotalLength are cut off, and if the
					// interfaces supply fewer bytes the tail stays zero.
					int copyLength = Math.min(intfBytes.length, configDescriptor.length - byteCount);
					if (copyLength > 0) {
						System.arraycopy(intfBytes, 0, configDescriptor, byteCount, copyLength);
						byteCount += copyLength;
					}
				}
			}

			descriptors[i] = configDescriptor;
			// length starts at 18 for the device descriptor; two configurations of 32 and 25 bytes
			// give 75.
			length += configDescriptor.length;
		}

		// Create buffer
		ByteBuffer raws = ByteBuffer.allocate(length);

		// Device descriptor
		raws.put(descriptor.getRawDescriptor());

		// Configuration descriptor
		for (int i = 0; i < configCount; i++) {
			raws.put(descriptors[i]);
		}

		((Buffer) raws).flip();

		// array() returns the whole backing array regardless of the flip, so the result is exactly
		// length bytes.
		return raws.array();
	}

	String getProductName() {
		return product;
	}

	String getSerialNumber() {
		return serial;
	}

	String getManufactureName() {
		return manufacture;
	}

	int getSpeed() {
		return 0;
	}

	ArrayList<SxuptpInterface> getConnectedInterfaces() {
		// Returns the live list, not a copy.
		return interfaceList;
	}

	String getUsbLocation() {

		int length = 0;

		// Get string length
		for (; length < locationInfo.length && locationInfo[length] != 0;) {
			length++;
		}

		return new String(locationInfo, 0, length);
	}

	/**
	 * @param configNumber
	 */
	void setConfig(int configNumber) {
		// The index only changes when the pipe reports success; it becomes the list index of the
		// configuration whose bConfigurationValue is configNumber.
		if(zeroPipe.setConfiguration(configNumber) >= 0) {
			// If several configurations share the value the last match wins; with no match the
			// index stays as it was even though the pipe accepted the request.
			for (int i = 0; i < configurationList.size(); i++) {
				if (configurationList.get(i).getDescriptor().getConfigurationValue() == configNumber) {
					currentConfiguration = i;
				}
			}
		}
	}

	void abortPipe() {

		int count = interfaceList.size();
		for (int i = 0; i < count; i++) {
			SxuptpInterface intf = interfaceList.get(i);
			SxuptpDriver driver = intf.getSxuptpDriver();

			// Every driver gets preDisconnect before any endpoint is cancelled in the second pass.
			driver.preDisconnect();
		}

		for (int i = 0; i < count; i++) {
			SxuptpInterface intf = interfaceList.get(i);
			SxuptpDriver driver = intf.getSxuptpDriver();

			for (int j = 0; j < intf.getEndpointCount(); j++) {

				SxuptpEndpoint endpoint = (SxuptpEndpoint) intf.getEndpoint(j);
				// Cancel
				driver.cancel(endpoint, false);
			}
		}
	}

	void initialize() {

		// Defaults to the first added interface, which is used even when its number is not 0; with
		// several interfaces the one numbered 0 is preferred.
		SxuptpInterface interfaceZero = interfaceList.get(0);
		int intfCount = interfaceList.size();
		if (intfCount > 1) {
			for (int i = 0; i < intfCount; i++) {

				SxuptpInterface tmpInterface = interfaceList.get(i);
				if (tmpInterface.getInterfaceNumber() == 0) {
					interfaceZero = tmpInterface;
					break;
				}
			}
		}

		// All later descriptor and string reads, setConfig and controlTransfer go through this
		// pipe.
		zeroPipe = new DefaultControlPipe(interfaceZero.getSxuptpDriver());

		// Device descriptor
		byte[] receiveData = zeroPipe.getDescriptor((byte) 1,
				(short) 0, 18);
		// Any failed read returns early, leaving later fields null and configurationList possibly
		// partly filled.
		if (receiveData == null) {
			SxLog.e("Device Descriptor cannot get");
			return;
		}

		// Type 1 is the device descriptor, requested at its standard 18 bytes.
		descriptor = new DeviceDescriptor(ByteBuffer.wrap(receiveData));
		int configNumber = descriptor.getNumConfigurations();
		configurationList = new ArrayList<SxuptpConfiguration>(configNumber);

		byte[] firstConfig = null;
		// Each configuration is read twice: first its 9-byte header, for wTotalLength at offset 2,
		// then the full block of that length.
		for (int i = 0; i < configNumber; i++) {

			// Configuration descriptor (except total length)
			receiveData = zeroPipe.getDescriptor((byte) 2,
					(short) i, 9);
			if (receiveData == null) {
				SxLog.e("Configuration Descriptor cannot get");
				return;
			}

			ByteBuffer tmpConfig = ByteBuffer.wrap(receiveData);
			// USB descriptor fields are little-endian
			tmpConfig.order(ByteOrder.LITTLE_ENDIAN);

			// Total length
			int configLen = tmpConfig.getShort(2) & 0xFFFF;

			// Configuration descriptor (with total length)
			receiveData = zeroPipe.getDescriptor((byte) 2,
					(short) i, configLen);
			if (receiveData == null) {
				SxLog.e("Configuration Descriptor cannot get");
				return;
			}

			// Configuration add
			SxuptpConfiguration config = new SxuptpConfiguration(interfaceList);
			// Every configuration is built over the same interfaceList, so each setDescriptor
			// updates the same interface objects.
			config.setDescriptor(ByteBuffer.wrap(receiveData));
			configurationList.add(config);
			if (i == 0) {
				firstConfig = receiveData;
			}
		}
		// The interfaces are shared by all configurations: they get the first (active) one's
		// descriptors back after the others were read.
		if (configNumber > 1) {
			configurationList.get(0).setDescriptor(ByteBuffer.wrap(firstConfig));
		}

		// String descriptor (LangID)
		short langId = 0;
		receiveData = zeroPipe.getDescriptor((byte) 3,
				(short) 0, 4);
		if (receiveData == null) {
			SxLog.e("String Descriptor cannot get");
			return;
		}

		ByteBuffer langIdBuff = ByteBuffer.wrap(receiveData);
		langIdBuff.order(ByteOrder.LITTLE_ENDIAN);
		// String descriptor 0 holds bLength, type 3, then the first LANGID little-endian; when
		// bLength is under 4 the type byte is not read and langId stays 0.
		if (langIdBuff.get() >= 4 && langIdBuff.get() == 3) {
			langId = langIdBuff.getShort();
		}

		// Manufacture
		int strIndex = descriptor.getManufacturerStringIndex();
		// Index 0 means the device has no such string, so the field stays null.
		if (strIndex > 0) {
			manufacture = zeroPipe.getString(langId, (byte) strIndex);
		}

		// Product
		strIndex = descriptor.getProductStringIndex();
		if (strIndex > 0) {
			product = zeroPipe.getString(langId, (byte) strIndex);
		}

		// Serial
		strIndex = descriptor.getSerialStringIndex();
		if (strIndex > 0) {
			serial = zeroPipe.getString(langId, (byte) strIndex);
		}
	}
}
