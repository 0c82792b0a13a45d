/*
 * Finds a local network address by walking every network interface and each of its addresses in
 * enumeration order, and returning the first one that is not loopback and is of the wanted family.
 * Any failure while reading the interfaces is logged and turns into the empty string, so callers
 * always get a String back.
 */
package com.obnerel.mobilelistener;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class Utils {

	/**
	 * Returns the device's first non-loopback address, IPv4 when useIPv4 is true, else IPv6,
	 * or "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			// If getNetworkInterfaces returns null, Collections.list throws, and the catch below
			// turns that into the empty string as well.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// The family test compares the instanceof result with the flag: true picks
					// only Inet4Address and false picks every other address, which here means
					// IPv6.
					if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.e(Constants.LOG_TAG_NAME, "Could not read the network interfaces", e);
		}
		return "";
	}
}
