/*
 * Keeps one shared 16 KB scratch buffer guarded by a lock, plus a thread-safe queue of mutable
 * bitmaps handed back for reuse. Callers take the buffer with getTempStorage and must later call
 * releaseTempStorage on the same thread, because a ReentrantLock can only be unlocked by its
 * holder. put and get pass bitmaps through the queue in arrival order.
 */
package org.osmdroid.tileprovider.tilesource;

import android.graphics.Bitmap;
import android.os.Build;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AllocatedBitmapProvider {
    private static AllocatedBitmapProvider instance;

    byte[] tmpStorage;
    private final Lock tmpLock = new ReentrantLock();

    private ConcurrentLinkedQueue<Bitmap> oldBitmaps = new ConcurrentLinkedQueue<Bitmap>();
    
    private AllocatedBitmapProvider() {
        
    }
    
    public static synchronized AllocatedBitmapProvider getInstance() {
        if (instance == null) {
            instance = new AllocatedBitmapProvider();
            instance.tmpStorage = new byte[16384];
        }
        return instance;
    }


    public synchronized byte[] getTempStorage() {
        // The lock stays held after this returns, so every call must be paired with
        // releaseTempStorage.
        tmpLock.lock();
        return instance.tmpStorage;
    }

    public void releaseTempStorage() {
        tmpLock.unlock();
    }

    public void put(Bitmap bmp) {
        if (bmp.isMutable()) {
            // Immutable bitmaps are ignored, so only bitmaps whose pixels can be rewritten enter
            // the queue.
            oldBitmaps.add(bmp);
        }
    }

    public Bitmap get() {
        Bitmap ret = null;
        if (!oldBitmaps.isEmpty()) {
            ret = oldBitmaps.poll();

            if (ret != null && Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
                // Before Honeycomb the bitmap is recycled and dropped instead of being reused

                ret.recycle();
                ret = null;
            }
        }
        
        return ret;
    }
    
    public int size() {
        return oldBitmaps.size();
    }
    
    public void clear() {
        Bitmap bmp;
        // Drains the queue through get, recycling each bitmap it returns, and stops at the first
        // null.
        do {
            bmp = get();
            if (bmp != null)
                bmp.recycle();
        } while (bmp != null);
    }
}
