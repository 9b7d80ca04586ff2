package com.brabevik.thomasarya;

final class Audioplayer_1581417586_bb97ffdd87$18 implements Runnable {
    final Audioplayer_1581417586_bb97ffdd87 owner;
    final AudioItem item;
    Audioplayer_1581417586_bb97ffdd87$18(Audioplayer_1581417586_bb97ffdd87 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        // Shows only the item's title and path, clearing the other fields, without any metadata
        // lookup.
        owner.removeDialog(3);
        owner.onPreSetContentView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoPath = item.path;
        owner.populateTrackInfo();
        // Set before onSetContentView so the rebuilt view includes the track info.
        owner.showTrackInfo = true;
        owner.onSetContentView();
        owner.showDialog(2);
    }
}
