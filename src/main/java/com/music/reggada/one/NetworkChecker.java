package com.music.reggada.one;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network.
 */
public class NetworkChecker {

	/**
	 * True while a network interface other than loopback is up.
	 */
	public static boolean isNetworkAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while ( interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface nif = interfaces.nextElement();
				if ( nif.isUp() && !nif.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interfaces could be listed.
		}
		return false;
	}
}
