/*
 * Forwards live-stream metadata for one AudioItem to Radio249253 and records the message of some
 * load errors.
 */
package com.FenriDex;

final class Radio249253$15 implements LiveStreamInfoTask.TrackLoadListener {
	final Radio249253 this$0;
	final AudioItem val$item;
	
	Radio249253$15(Radio249253 radio249253, AudioItem audioItem) {
		this$0 = radio249253;
		val$item = audioItem;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Radio249253.access$3100(this$0, val$item, metadata);
	}
	
	@Override
	public final void onError(String msg, int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = msg;
		}
	}
}
