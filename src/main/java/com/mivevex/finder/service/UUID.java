/*
 * Every constant is built once at class load from a 16-bit short id by one of two helpers. Each
 * helper writes the id, zero-padded to four lower-case hex digits, into the first group of a fixed
 * template. For example, sig(0x180F) gives 0000180f-0000-1000-8000-00805f9b34fb and own(0x0101)
 * gives 00000101-5e1d-4c3a-a7f2-3b9d61c08e45. java.util.UUID compares by value, so these match the
 * UUIDs a device reports whatever their letter case.
 */
package com.mivevex.finder.service;

import android.os.ParcelUuid;

/**
 * GATT services, characteristics and descriptor of the tags and locks. Standard Bluetooth ones use
 * their assigned 16-bit numbers on the Bluetooth base UUID; the device's own use its vendor base.
 */
public class UUID {
	public static final java.util.UUID IMMEDIATE_ALERT_SERVICE_UUID = sig(0x1802);
	public static final java.util.UUID LINK_LOSS_SERVICE_UUID = sig(0x1803);
	public static final java.util.UUID BATTERY_SERVICE_UUID = sig(0x180F);
	public static final java.util.UUID CHARACTERISTIC_ALERT_LEVEL_UUID = sig(0x2A06);
	public static final java.util.UUID CHARACTERISTIC_BATTERY_LEVEL_UUID = sig(0x2A19);
	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor, which is written to
	 * switch notifications on for a characteristic.
	 */
	public static final java.util.UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = sig(0x2902);
	/**
	 * The same immediate alert service UUID, wrapped for Android APIs that take a ParcelUuid.
	 */
	public static final ParcelUuid PARCE_UUID_IMMEDIATE_ALERT_SERVICE = new ParcelUuid(IMMEDIATE_ALERT_SERVICE_UUID);

	/**
	 * In the vendor range each service id ends in 00 and its characteristics follow with the same
	 * high byte, as 0x0300 is followed by 0x0301 to 0x0303.
	 */
	public static final java.util.UUID CUSTOM_SERVICE = own(0x0100);
	public static final java.util.UUID CHARACTERISTIC_PRESSED_FOR_ADD = own(0x0101);
	public static final java.util.UUID CHARACTERISTIC_CUSTOM_VERIFIED = own(0x0102);
	public static final java.util.UUID CHARACTERISTIC_ANDROID_SYSTEM_FLAG = own(0x0103);
	public static final java.util.UUID CHARACTERISTIC_HARDWARE_VERSION = own(0x0104);
	public static final java.util.UUID CHARACTERISTIC_TRACK_INFO = own(0x0105);
	public static final java.util.UUID CHAR_DEV_INFO_UUID = own(0x0111);
	public static final java.util.UUID CHAR_AUTH_UUID = own(0x0112);
	public static final java.util.UUID CHAR_DEV_CFG_UUID = own(0x0113);
	public static final java.util.UUID CHAR_LOCK_NOTY_UUID = own(0x0114);
	public static final java.util.UUID CHAR_LOCK_KEY_UUID = own(0x0115);

	public static final java.util.UUID CHARACTERISTIC_KEY_PRESS_SRV_UUID = own(0x0200);
	public static final java.util.UUID CHARACTERISTIC_KEY_PRESS_UUID = own(0x0201);

	public static final java.util.UUID MOVING_SERVICE_UUID = own(0x0300);
	public static final java.util.UUID CHARACTERISTIC_MOVING_ENABLE_UUID = own(0x0301);
	public static final java.util.UUID CHARACTERISTIC_MOVING_NTF_UUID = own(0x0302);
	public static final java.util.UUID CHARACTERISTIC_MOVING_CMD_UUID = own(0x0303);

	/**
	 * The short id must fit in 16 bits to keep the first group at eight hex digits.
	 */
	private static java.util.UUID sig(int nShortId) {
		return java.util.UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", nShortId));
	}

	private static java.util.UUID own(int nShortId) {
		return java.util.UUID.fromString(String.format("0000%04x-5e1d-4c3a-a7f2-3b9d61c08e45", nShortId));
	}
}
