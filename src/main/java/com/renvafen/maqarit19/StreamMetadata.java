/*
 * Turns the body of a stream server's status page into listener counts, server status, bitrate and
 * title. Any line that is short, or whose numbers don't parse, gives the one shared empty
 * instance.
 */
package com.renvafen.maqarit19;

/**
 * A live stream server's status, as its status page /7.html gives it:
 * "current listeners,server status,peak listeners,max listeners,unique listeners,bitrate,title".
 */
class StreamMetadata
{
	/**
	 * Every failed parse returns this same object. Its fields are package-visible and can be
	 * changed, and a change here would show in every failed result.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	/** Non-zero while the server is online. */
	int serverStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String streamTitle = "";

	static StreamMetadata empty()
	{
		return EMPTY;
	}

	String getStreamTitle()
	{
		return streamTitle;
	}

	/** The status page's body, HTML tags and all; empty() when it is not a status line. */
	static StreamMetadata parse(String page)
	{
		// The split limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives the
		// title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return EMPTY;
		StreamMetadata md = new StreamMetadata();
		try
		{
			md.currentListeners = Integer.parseInt(fields[0].trim());
			md.serverStatus = Integer.parseInt(fields[1].trim());
			md.peakListeners = Integer.parseInt(fields[2].trim());
			md.maxListeners = Integer.parseInt(fields[3].trim());
			md.uniqueListeners = Integer.parseInt(fields[4].trim());
			md.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return EMPTY;
		}
		md.streamTitle = fields[6].trim();
		return md;
	}
}
