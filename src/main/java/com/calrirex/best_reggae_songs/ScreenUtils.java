/*
 * Answers two questions about the display from a context's resources: whether its current
 * configuration is portrait, and how wide the screen is in pixels.
 */
package com.calrirex.best_reggae_songs;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils
{
	static boolean isPortrait(final Context context)
	{
		return(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}
	
	/**
	 * The screen's width in pixels.
	 */
	
	static int getScreenWidth(final Context context)
	{
		return(context.getResources().getDisplayMetrics().widthPixels);
	}
}
