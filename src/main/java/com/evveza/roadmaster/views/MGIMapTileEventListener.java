package com.evveza.roadmaster.views;

import java.util.Calendar;
import java.util.EventListener;

//-----------------------------------------------------------------------------------------------
// Listener interface for events from the Weathermap "Map Loader".
// The respective listener will get when the Map loading starts and when it is done.
// Therefore, loading dialogs can be implemented efficiently.
//-----------------------------------------------------------------------------------------------

public interface MGIMapTileEventListener extends EventListener {

    abstract void onMapTileLoadingBegins();
    /**
     * Receives the time of the frame that finished loading. The progress bar is hidden right after
     * this call.
     */
    abstract void onMapTileLoadingFinished(Calendar calendar);
    /**
     * Sent for a tap anywhere on the tile.
     */
    abstract void onMapTileTapped();

};
