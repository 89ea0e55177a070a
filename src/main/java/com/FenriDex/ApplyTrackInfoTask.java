/*
 * Runs on the activity to show track details for one AudioItem without looking anything up. It
 * removes dialog 3, fills the activity's track fields from the item's title and description, then
 * sets showTrackInfo and shows dialog 2.
 */
package com.FenriDex;

final class ApplyTrackInfoTask
    implements Runnable
{

    final Shoutcastradio_1586274372_1393bdce52 activity;
    final AudioItem item;

    ApplyTrackInfoTask(Shoutcastradio_1586274372_1393bdce52 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Shoutcastradio_1586274372_1393bdce52.access$5200(activity);
        Shoutcastradio_1586274372_1393bdce52.access$5400(activity);
        activity.trackTitle = item.title;
        // The item supplies no artist, album, genre or comment, so these are cleared to empty
        // strings instead of keeping values from an earlier track.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Shoutcastradio_1586274372_1393bdce52.access$5000(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
