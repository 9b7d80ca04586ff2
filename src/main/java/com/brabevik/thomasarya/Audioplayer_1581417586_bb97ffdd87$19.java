package com.brabevik.thomasarya;

import android.widget.Toast;

final class Audioplayer_1581417586_bb97ffdd87$19 implements Runnable {
    final Audioplayer_1581417586_bb97ffdd87 owner;
    
    Audioplayer_1581417586_bb97ffdd87$19(Audioplayer_1581417586_bb97ffdd87 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay open behind the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
