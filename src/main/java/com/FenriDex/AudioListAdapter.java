/*
 * The screen hands the adapter a Playlist and swaps it with setPlaylist. Each row's text and
 * current-entry indicator are read straight from that playlist when the row is bound, so a change
 * of the current index shows only once the rows are rebound. Each row's holder forwards taps and
 * context-menu requests to the two listeners, passing the row's adapter position.
 */
package com.FenriDex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a station's playlist, one row per entry in the row layout it is handed (title,
 * description, and an indicator on the current entry). Taps and context menus go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	/**
	 * The row layout must hold views with the ids title, description and indicator, which each
	 * holder looks up once when it is created.
	 */
	public AudioListAdapter(Context context, OnTrackClickListener clickListener, ContextMenuListener contextMenuListener,
							Playlist playlist, int rowLayoutResId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, since the new playlist may differ in length and in its current
		// entry.
		notifyDataSetChanged();
	}

	public Object getItem(int position)
	{
		// Returns null when no playlist is set or the position lies outside it; for example,
		// position 5 of a five-entry playlist gives null.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// A null or empty description gives up its space in the row instead of leaving a blank
		// line.
		holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
		holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.GONE);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final View indicator;

		TrackViewHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			description = (TextView) view.findViewById(R.id.description);
			indicator = view.findViewById(R.id.indicator);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
			// and the listener receives it unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
