/*
 * Binds the rows of a playlist screen to a Playlist that may be swapped or be null. Rows are
 * created with listeners that read the holder's position when they fire. The current row is marked
 * by a bold title and an icon chosen from the playlist's playerState.
 */
package com.garbevik.acdc;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title and description of each track, with the current track
 * marked by the list's playback state. A tap and a long press report the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface ItemClickListener {
		/**
		 * @param position the tapped row, negative when the row has no position any more
		 */
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		/**
		 * Fills the context menu of the row at position.
		 */
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null, in which case getItemCount reports no rows and nothing is bound.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Every row is rebound, because the new list can differ in size, current index and state.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * @return the AudioItem at position, or null when there is none
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The holder is final so the listeners below can ask for its position at the moment of the
		// event instead of keeping a position from creation time.
		final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition is passed on unchecked, so during a layout change the
				// listener can receive RecyclerView.NO_POSITION.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// getItem returns null for an index out of range, and a null item leaves the row with an
		// empty title and no description.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// GONE removes the description's space, so a row without one is only as tall as its title.
		holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

		// With currentIndex at -1, no row matches, so every row is drawn plain.
		boolean current = position == playlist.getCurrentIndex();
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Only the current row gets a state. Preparing shows the same play icon as Playing, Paused
		// shows the pause icon, and every other state hides the icon. INVISIBLE keeps the icon's
		// space so titles stay aligned.
		AudioService.PlaybackState state = current ? playlist.playerState : null;
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
			holder.indicator.setImageResource(android.R.drawable.ic_media_play);
			holder.indicator.setVisibility(View.VISIBLE);
		} else if (state == AudioService.PlaybackState.Paused) {
			holder.indicator.setImageResource(android.R.drawable.ic_media_pause);
			holder.indicator.setVisibility(View.VISIBLE);
		} else {
			holder.indicator.setVisibility(View.INVISIBLE);
		}
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView indicator;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			indicator = (ImageView) row.findViewById(R.id.row_indicator);
		}
	}
}
