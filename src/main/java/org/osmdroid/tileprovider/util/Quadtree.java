package org.osmdroid.tileprovider.util;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A point quadtree over an integer area. A node holds up to its capacity of elements, then splits
 * into four quarters.
 */
public class Quadtree<T extends IQuadtreeElement> {

	/**
	 * Receives the elements a query finds; returning false ends the query.
	 */
	public interface IQuadQuery {
		boolean entryInBounds(Object entry);
	}

	private final int mLeft, mTop, mWidth, mHeight;
	private final int mCapacity;
	private List<T> mElements = new ArrayList<T>();
	private Quadtree<T>[] mChildren;

	/**
	 * @param left
	 *            smallest x
	 * @param top
	 *            smallest y
	 * @param width
	 *            extent in x
	 * @param height
	 *            extent in y
	 * @param capacity
	 *            elements a node holds before it splits
	 */
	public Quadtree(final int left, final int top, final int width, final int height, final int capacity) {
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
		mCapacity = capacity;
	}

	public void insert(final T element) {
		if (mChildren != null) {
			childFor(element).insert(element);
			return;
		}
		mElements.add(element);
		// a node too small to split keeps all its elements
		if (mElements.size() > mCapacity && mWidth > 1 && mHeight > 1) {
			split();
		}
	}

	@SuppressWarnings("unchecked")
	private void split() {
		final int w = mWidth / 2, h = mHeight / 2;
		mChildren = new Quadtree[] {
				new Quadtree<T>(mLeft, mTop, w, h, mCapacity),
				new Quadtree<T>(mLeft + w, mTop, mWidth - w, h, mCapacity),
				new Quadtree<T>(mLeft, mTop + h, w, mHeight - h, mCapacity),
				new Quadtree<T>(mLeft + w, mTop + h, mWidth - w, mHeight - h, mCapacity) };
		final List<T> elements = mElements;
		mElements = null;
		for (final T element : elements) {
			childFor(element).insert(element);
		}
	}

	private Quadtree<T> childFor(final T element) {
		final boolean right = element.getX() >= mLeft + mWidth / 2;
		final boolean bottom = element.getY() >= mTop + mHeight / 2;
		return mChildren[(right ? 1 : 0) + (bottom ? 2 : 0)];
	}

	/**
	 * Calls back every element with left <= x <= right and top <= y <= bottom, until the callback
	 * returns false.
	 *
	 * @return false when the callback ended the query
	 */
	public boolean query(final Rect range, final IQuadQuery results) {
		if (range.right < mLeft || (long) range.left > (long) mLeft + mWidth
				|| range.bottom < mTop || (long) range.top > (long) mTop + mHeight) {
			return true;
		}
		if (mChildren != null) {
			for (final Quadtree<T> child : mChildren) {
				if (!child.query(range, results)) {
					return false;
				}
			}
			return true;
		}
		for (final T element : mElements) {
			if (element.getX() >= range.left && element.getX() <= range.right
					&& element.getY() >= range.top && element.getY() <= range.bottom
					&& !results.entryInBounds(element)) {
				return false;
			}
		}
		return true;
	}
}
