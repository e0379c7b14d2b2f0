/*
 * STREAM is the only value and the stored preference's default.
 */
package com.renvafen.maqarit19;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType
{
	STREAM
}
