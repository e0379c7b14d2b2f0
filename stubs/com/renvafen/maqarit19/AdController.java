/*
 * Stand-in for the ad service the screens load banners from: an ad network is not rebuilt here, so
 * loading and resuming show no ads.
 */
package com.renvafen.maqarit19;

final class AdController
{
	static void load()
	{
	}

	static void resume()
	{
	}
}
