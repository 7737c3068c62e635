package org.osmdroid.tileprovider;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

/**
 * One tile on its way through a provider chain: the modules still to ask, front first, and the
 * callback that hears how the tile ended.
 */
public class MapTileRequestState {

	/** error_code of a request whose loader ran out of memory; its queue is dropped. */
	public static final int STATE_MEMORY_FAILURE = 1;

	/** 0, or STATE_MEMORY_FAILURE once a loader ran out of memory on this tile. */
	public int error_code;

	private final MapTile tile;
	private final IMapTileProviderCallback listener;
	private final Deque<MapTileModuleProviderBase> modulesLeft;

	public MapTileRequestState(final MapTile tile, final MapTileModuleProviderBase[] chain,
			final IMapTileProviderCallback listener) {
		this.tile = tile;
		this.listener = listener;
		modulesLeft = new ArrayDeque<MapTileModuleProviderBase>(Arrays.asList(chain));
	}

	public MapTile getMapTile() {
		return tile;
	}

	public IMapTileProviderCallback getCallback() {
		return listener;
	}

	/** Takes the next module of the chain off it; null once every module was asked. */
	public MapTileModuleProviderBase getNextProvider() {
		return modulesLeft.poll();
	}
}
