package org.osmdroid.views;

import java.util.Calendar;

import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

/**
 * Callbacks of a MapView's weather layer, all on the UI thread.
 */
public interface IMapViewObserver {
	/**
	 * The frames of a new layer are built; frame and progress counts are valid.
	 */
	void newOverlay(MapGroup grp, MapParameterDescriptor map, int overlayCount);

	/**
	 * The shown frame changed; calendar is the frame's time, index its position.
	 */
	void newFrame(MapParameterDescriptor map, Calendar calendar, int index);

	void onGoto(String id);

	void showMenu(MapGroup group);

	void onPlayPause(boolean value);
}
