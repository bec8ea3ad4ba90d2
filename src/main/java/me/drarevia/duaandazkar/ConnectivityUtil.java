/*
 * Guesses whether the device is online from its network interfaces alone, without contacting any
 * host.
 */
package me.drarevia.duaandazkar;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectivityUtil {

	/**
	 * True while a network interface other than loopback is up.
	 */
	public static boolean isConnected() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		} catch(SocketException se) { }
		// Reached when no interface qualifies, the list is null, or listing fails with a
		// SocketException.
		return false;
	}
}
