/*
 * Binds rows straight from the Playlist it holds, so a change to the list or its current track
 * shows only after the screen calls a notify method; setPlaylist swaps the list and redraws every
 * row. Row listeners are set once per holder and look up the holder's adapter position when they
 * fire, so recycled rows report their present index.
 */
package com.renvafen.maqarit19;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track's row
 * is marked. A tap and a long press on a row go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface ItemClickListener
	{
		void onTrackSelected(int index);
	}

	public interface ContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index)
	{
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount()
	{
		// No playlist means no rows.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is -1 (NO_POSITION) while the row is leaving or the data is
				// changing, and the listeners then get -1.
				clickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// Style and background are set in both cases because a recycled row keeps what its last
		// track had.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.itemView.setBackgroundColor(current ? 0x3300897B : 0);
	}

	static class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		TrackHolder(View row)
		{
			super(row);
			// The row layout must have android.R.id.text1 and text2, as the stock two-line rows
			// do.
			title = (TextView) row.findViewById(android.R.id.text1);
			description = (TextView) row.findViewById(android.R.id.text2);
		}
	}
}
