/*
 * Fills the owner's track-info fields from the item's title and description alone, sets the other
 * text fields to empty strings, then swaps dialog 3 for dialog 2.
 */
package com.garbevik.acdc;

final class Audio233279ShowEmptyInfoRunnable
          implements Runnable
{

    final Audio233279 owner;
          final AudioItem item;

          Audio233279ShowEmptyInfoRunnable(Audio233279 audio, AudioItem item)
          {
              owner = audio;
              this.item = item;
          }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset to 0 so the dialog does not keep a scroll offset from an earlier display.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
