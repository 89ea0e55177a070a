/*
 * Runnable that fills the activity's detail fields from the item alone, clearing artist, song,
 * album and comment, then refreshes the display and swaps dialog 3 for dialog 2.
 */
package com.FenriDex;

final class AudioItemUpdateTask
		implements
			java.lang.Runnable {

	final Shoutcastradio_1600787760_2c58360a3e outer;
	final AudioItem item;

	AudioItemUpdateTask(
			Shoutcastradio_1600787760_2c58360a3e activity, AudioItem item) {
		outer = activity;
		this.item = item;

	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.disableTrackButtons();
		outer.enableTrackButtons();
		outer.detailsTitle = this.item.title;
		outer.detailsArtist = "";
		outer.detailsSong = "";
		outer.detailsAlbum = "";
		outer.detailsComment = "";
		outer.detailsDescription = this.item.description;
		outer.updateTrackDisplay();
		// detailsReady is set after updateTrackDisplay and before dialog 2 is shown.
		outer.detailsReady = true;
		outer.showDialog(2);
	}
}
