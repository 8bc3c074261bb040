package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Loader listener that shows the live stream info of a playlist item <code>AudioItem</code>
 */
final class Audio604822LoaderListener implements Loader.Listener {
    final Audio604822 audio604822;
    final AudioItem item;

    Audio604822LoaderListener(Audio604822 activity, AudioItem item) {
        this.audio604822 = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The item is passed through so the info is shown for the item that started this load.
        audio604822.showStreamInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the html; every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                audio604822.lastBad7Html = html;
                return;
        }
    }
}
