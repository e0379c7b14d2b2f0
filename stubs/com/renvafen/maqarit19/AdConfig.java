/*
 * Stand-in for the ad configuration the website screen names: only the content-ad type it reads.
 */
package com.renvafen.maqarit19;

final class AdConfig
{
	static final class AdType
	{
		static final int CONTENT_AD = 1;
	}
}
