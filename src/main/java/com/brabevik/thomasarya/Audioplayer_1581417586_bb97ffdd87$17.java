package com.brabevik.thomasarya;

final class Audioplayer_1581417586_bb97ffdd87$17 implements TrackInfoCallback {
    final Audioplayer_1581417586_bb97ffdd87 owner;
    final AudioItem item;
    
    Audioplayer_1581417586_bb97ffdd87$17(Audioplayer_1581417586_bb97ffdd87 audioplayer, AudioItem item) {
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Removes dialog 3 before building and showing dialog 2.
        owner.removeDialog(3);
        owner.onPreSetContentView();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoPath = item.path;
        owner.populateTrackInfo();
        // Set before onSetContentView so the rebuilt view includes the track info.
        owner.showTrackInfo = true;
        owner.onSetContentView();
        owner.showDialog(2);
    }
}
