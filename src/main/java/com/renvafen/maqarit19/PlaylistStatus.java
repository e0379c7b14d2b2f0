/*
 * States a manager passes through while loading, expanding or saving a playlist; nothing here
 * enforces their order.
 */
package com.renvafen.maqarit19;

/**
 * Where a playlist manager's last request stands.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
