package com.calrirex.best_reggae_songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist's web server on 127.0.0.1:18731, for the tests: a track's file is "audio of " and
 * its path; a path with "missing" or "israelites" answers 404, one ending in .html is a page.
 * Its Broadcasts records the local broadcasts of the actions it is given.
 */

final class TrackServer
{
	static final String URL = "http://localhost:18731/tracks/";
	
	static HttpServer start() throws IOException
	{
		// A backlog of 0 makes the server use the system default.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18731), 0);
		server.createContext("/", TrackServer::answer);
		server.start();
		return(server);
	}
	
	static byte[] body(final String url)
	{
		return(("audio of " + url.substring(url.indexOf("/tracks/"))).getBytes());
	}
	
	private static void answer(final HttpExchange exchange) throws IOException
	{
		final String path = exchange.getRequestURI().getPath();
		// Pages and 404 answers carry the same kind of body as a track.
		final byte[] body = body(path);
		final int code = (path.contains("missing") || path.contains("israelites")) ? 404 : 200;
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
		exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		final boolean head = "HEAD".equals(exchange.getRequestMethod());
		// For HEAD, -1 sends no body, while the Content-Length header still gives the size a GET
		// would return.
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	static final class Broadcasts extends BroadcastReceiver
	{
		final List<Intent> received = new ArrayList<>();
		
		Broadcasts(final String... actions)
		{
			final IntentFilter filter = new IntentFilter();
			for (final String action : actions)
				filter.addAction(action);
			// Lets broadcasts that carry the default category match this filter as well.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Broadcasts are kept in the order they arrive, which is why last searches from the
			// end.
			received.add(intent);
		}
		
		/**
		 * The last broadcast of the action whose extra has the value, or null.
		 */
		
		Intent last(final String action, final String extra, final String value)
		{
			// A null value matches any broadcast of the action, even one without the extra.
			for (int index = received.size() - 1; index >= 0; index--)
				if (received.get(index).getAction().equals(action) && ((value == null) || value.equals(received.get(index).getStringExtra(extra))))
					return(received.get(index));
			return(null);
		}
	}
}
