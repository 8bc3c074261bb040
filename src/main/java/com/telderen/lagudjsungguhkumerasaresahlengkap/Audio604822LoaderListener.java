package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Loader listener for creating a player from a playlist item <code>AudioItem</code>
 */
final class Audio604822LoaderListener implements Loader.Listener {
    final Audio604822 audio604822;
    final AudioItem pItem;

    Audio604822LoaderListener(Audio604822 c, AudioItem pItem) {
        this.audio604822 = c;
        this.pItem = pItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo si) {
        // pItem is passed through so the player is created for the item that started this load.
        audio604822.finishCreatePlayer(pItem, si);
    }

    @Override
    public final void onError(String html, int message) {
        // Only codes -3 and -1 record the html; every other code is ignored.
        switch (message) {
            case -3:
            case -1:
                audio604822.lastBad7Html = html;
                return;
        }
    }
}
