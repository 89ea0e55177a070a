/*
 * Receives looked-up details for one AudioItem and shows them in dialog 2 after removing dialog 3.
 * Title and description come from the item; artist, album and genre come from the TrackInfo, and
 * the comment is always cleared.
 */
package com.FenriDex;

final class TrackDetailsHandler
    implements TrackInfoCallback
{

    final Shoutcastradio_1586274372_1393bdce52 activity;
    final AudioItem item;

    TrackDetailsHandler(Shoutcastradio_1586274372_1393bdce52 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Shoutcastradio_1586274372_1393bdce52.access$5200(activity);
        activity.trackTitle = item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and genre set to empty
        // strings.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Shoutcastradio_1586274372_1393bdce52.access$5000(activity);
        activity.showTrackInfo = true;
        Shoutcastradio_1586274372_1393bdce52.access$5400(activity);
        activity.showDialog(2);
    }
}
