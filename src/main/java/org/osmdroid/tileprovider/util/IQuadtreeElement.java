package org.osmdroid.tileprovider.util;

/**
 * An element a {@link Quadtree} stores at the point (getX(), getY()).
 */
public interface IQuadtreeElement {
	int getX();

	int getY();
}
