/*
 * Carries a raw byte array inside a BitmapDrawable built without resources; getData returns the
 * array as stored.
 */
package org.osmdroid.tileprovider;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

public class BinaryDrawable extends BitmapDrawable {
	private byte[] mData;
	
	public BinaryDrawable(byte[] data) {
		super((Resources) null);
		mData = data;
	}
	
	public byte[] getData() {
		return mData;
	}
}
