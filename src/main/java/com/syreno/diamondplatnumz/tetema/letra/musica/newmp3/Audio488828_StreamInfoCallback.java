package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * A download callback for one item that passes stream metadata to the activity and records the URL
 * on two error codes.
 */
final class Audio488828_StreamInfoCallback implements DownloadTask.TrackCallback {
	final Audio488828 audio;
	final AudioItem item;
	
	Audio488828_StreamInfoCallback(final Audio488828 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadata(IcecastMetadata shoutcastInfo) {
		// The item goes along with the stream metadata, so the screen has the title and
		// description too.
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public void onError(String url, int error) {
		// Only codes DownloadTask.ERROR_PARSE and DownloadTask.ERROR_IO store the URL in lastUrl; any other code is ignored.
		switch (error) {
		case DownloadTask.ERROR_PARSE:
		case DownloadTask.ERROR_IO:
			// This overwrites any earlier value, so only the latest failing URL is kept in
			// lastUrl.
			audio.lastUrl = url;
			break;
		}
	}
}
