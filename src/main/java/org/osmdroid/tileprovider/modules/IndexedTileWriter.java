/*
 * Acts as the file-system cache that writes tiles into per-level IndexedTileOutputStreams, and
 * hands the same streams to IndexedTileProvider for reading. Streams are opened lazily per zoom
 * level for one tile source at a time, and switching source closes all of them. Each saveFile
 * variant gets the tile as bytes and queues it on the stream of its level, so a true result means
 * queued rather than on disk.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexedTileWriter implements IFilesystemCache, OpenStreetMapTileProviderConstants {

    /**
     * One slot per zoom level from 0 to 21; a higher level falls outside the array.
     */
    private IndexedTileOutputStream [] indicies = new IndexedTileOutputStream[22];
    /**
     * The source whose files the open levels belong to.
     */
    private ITileSource indiciesSource;

    @Override
    public Bitmap saveFile(ITileSource pTileSource, MapTile pTile, InputStream pStream, AllocatedBitmapProvider provider) {
        // Returns null when the level cannot be opened; otherwise the decoded bitmap, which is
        // null if the bytes do not decode or reading failed.
        IndexedTileOutputStream stream = getStream(pTileSource, pTile.getZoomLevel());
        if (stream == null) return null;
        Bitmap bitmap = null;
        try {
            byte[] data = getBytes(pStream);
            stream.writeTile(pTile.getX(), pTile.getY(), pTile.getZoomLevel(), data);
            // the input stream is consumed by now, so decode from the bytes read
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            logger.error("saveFile() FAILURE " + pTile, e);
        }
        return bitmap;
    }

    /**
     * Synchronized so concurrent callers share one stream per level. A level whose files fail to
     * open stays null and is retried on the next call. Another source closes the levels opened
     * for the previous one, since its tiles live in other files.
     */
    synchronized IndexedTileOutputStream getStream(ITileSource pTileSource, int level) {
        // Sources are compared by identity, so a distinct object even for the same source closes
        // the open levels.
        if (pTileSource != indiciesSource) {
            stop();
            indicies = new IndexedTileOutputStream[22];
            indiciesSource = pTileSource;
        }
        if (indicies[level]==null) {
            Calendar modificationTime = pTileSource.timestamp();
            if ( modificationTime != null ) { // если задано время модификации, то проверяем время создания кэша
                String filename = IndexedTileOutputStream.imageFile(pTileSource.getBaseDirectory(), pTileSource.name(), level);
                File file = new File(filename);
                if (file!=null && file.exists()) {
                    // Files older than the source's modification time are deleted, so the stream
                    // below starts empty; a source changed on day 10 drops a file last written on
                    // day 8.
                    if ( modificationTime.getTime().after(new Date(file.lastModified())) ) {
                        // удаляем файлы индекса
                        IndexedTileOutputStream.deleteFile(pTileSource.getBaseDirectory(), pTileSource.name(), level);
                    }
                }
            }
            indicies[level] = new IndexedTileOutputStream(pTileSource.getBaseDirectory(), pTileSource.name(), level);
            if (!indicies[level].isOpen()) {
                indicies[level] = null;
            }
        }
        return indicies[level];
    }

    /**
     * Closes each open level. Each close waits up to 2 s for its writer thread, so this can block
     * for several seconds when many levels are open.
     */
    public void stop() {
        for (IndexedTileOutputStream idx: indicies) {
            if (idx!=null) idx.close();
        }
    }

    @Override
    public boolean saveFile(ITileSource pTileSource, MapTile pTile, InputStream pStream) {
        IndexedTileOutputStream idx = getStream(pTileSource, pTile.getZoomLevel());
        if(idx==null) return false;
        try {
            byte[] data = getBytes(pStream);
            // True means only that the tile was queued for the writer thread.
            return idx.writeTile(pTile.getX(), pTile.getY(), pTile.getZoomLevel(), data);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean saveFile(ITileSource pTileSource, MapTile pTile, byte[] data) {
        IndexedTileOutputStream idx = getStream(pTileSource, pTile.getZoomLevel());
        if(idx==null) return false;
        try {
            return idx.writeTile(pTile.getX(), pTile.getY(), pTile.getZoomLevel(), data);
        } catch (IOException e) {
            logger.error("saveBitmap ", "save() FAILURE " + pTile.getX() + "/" + pTile.getY());
        }
        return false;
    }

    /**
     * Reads the whole stream into one array. A ByteArrayInputStream is read in a single call sized
     * by available(), which for that class is the count of bytes left. Any other stream is copied
     * in 1024-byte chunks until read returns -1. An empty stream yields an empty array.
     */
    public static byte[] getBytes(InputStream is) throws IOException {

        int size = 1024;
        byte[] buf;

        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while (true) {
                int len = is.read(buf, 0, size);
                if (len == -1) {
                    break;
                }
                bos.write(buf, 0, len);
            }
            buf = bos.toByteArray();
        }
        return buf;
    }

    private static final boolean DEBUG = false;

    private static final Logger logger = LoggerFactory.getLogger(IndexedTileWriter.class);
}
