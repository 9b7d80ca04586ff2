package com.brabevik.thomasarya;

final class Audioplayer_1581417586_bb97ffdd87$16 implements AudioTrackLoader.Listener {
	final Audioplayer_1581417586_bb97ffdd87 owner;
	final AudioItem item;

	Audioplayer_1581417586_bb97ffdd87$16(Audioplayer_1581417586_bb97ffdd87 this$0, AudioItem item) {
		owner = this$0;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioTrackInfo audioTrack) {
		// Forwards the loaded track together with the item it was requested for.
		owner.onAudioTrackInitialized(item, audioTrack);
	}
	@Override
	public final void onError(String errorAudioTrackString, int errorAudioTrackInt) {
		// Only error codes -3 and -1 are recorded; any other code is ignored.
		if (errorAudioTrackInt != -3 && errorAudioTrackInt != -1) {
			return;
		}
		owner.audioTrackError = errorAudioTrackString;
	}
}
