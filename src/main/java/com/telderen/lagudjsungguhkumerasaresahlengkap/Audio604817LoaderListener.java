package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Loader listener that shows the live stream info of a playlist item <code>AudioItem</code>
 */
final class Audio604817LoaderListener implements Loader.Listener {
    final Audio604817 audio604817;
    final AudioItem item;

    Audio604817LoaderListener(Audio604817 activity, AudioItem item) {
        this.audio604817 = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The item is passed through so the info is shown for the item that started this load.
        audio604817.showStreamInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the html; every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                audio604817.lastBad7Html = html;
                return;
        }
    }
}
