/*
 * Reads the player type by name from private shared preferences, with STREAM when unset; valueOf
 * throws on a name PlayerType lacks.
 */
package com.renvafen.maqarit19;

import android.content.Context;

/**
 * The audio players' stored preferences.
 */
final class PodcastPreferences
{
	static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences("com.renvafen.maqarit19.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("playerType", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
