package com.calrirex.best_reggae_songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class ConnectivityUtils
{
	/**
	 * Whether the device has a network up: an interface that is up and is not the loopback.
	 */
	
	static boolean isAvailable()
	{
		try
		{
			// Any interface that is up and not the loopback counts, whatever it can reach.
			for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return(true);
		}
		catch (SocketException e)
		{
			// A failure to list interfaces is reported as no network.
			e.printStackTrace();
		}
		return(false);
	}
}
