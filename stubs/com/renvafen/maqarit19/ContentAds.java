/*
 * Stand-in for the content-ad service of the website screen: an ad network is not rebuilt here.
 */
package com.renvafen.maqarit19;

final class ContentAds
{
	static void load()
	{
	}
}
