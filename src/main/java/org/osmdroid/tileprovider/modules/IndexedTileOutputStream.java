/*
 * Stores the tiles of one zoom level in three files and serves them back. writeTile only queues a
 * tile. A background thread, started by the first writeTile, takes entries from a bounded queue,
 * appends each one to the tiles file, then records its position and size through the row index and
 * the tile index. getTile looks in that queue first, so a tile still waiting to be written is
 * returned from memory; otherwise it follows the two indexes under the same locks the writer uses.
 * close queues a stop marker that ends the thread after the tiles ahead of it, then closes the
 * files.
 */
package org.osmdroid.tileprovider.modules;

import android.os.Build;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class-wrapper for indexed file storing of Map Tiles
 *
 * Keeps Data in three files:
 * <ul>
 * <li>.tiles file holds the tile data.
 * <li>.rowindex holds the index of rows of the tiles file, where tiles are stored.
 * <li>.tileindex holds the index of tiles in the file
 * </ul>
 */
public class IndexedTileOutputStream implements OpenStreetMapTileProviderConstants, Runnable {

	static final String FILE_TILES = ".tiles";
	static final String FILE_ROWINDEX = ".rowindex";
	static final String FILE_TILEINDEX = ".tileindex";
    /**
     * Written twice at the start of every tile record in the tiles file, ahead of the column, row
     * and size.
     */
    static final long MAGIC = 0xdeadbeaf;

    private static final int rowRecordSize = Long.SIZE / 8;
    private static final int tileRecordsSize = (Long.SIZE / 8) + (Integer.SIZE / 8);

    /**
     * Bounds the pending tiles: writeTile blocks in queue.put once 16 tiles are waiting for the
     * writer thread.
     */
    static final int MAX_BLOCKING_CAPACITY = 16;

	private static final Logger logger = LoggerFactory.getLogger(IndexedTileOutputStream.class);
	
	private final int level;
	private final String imageFilename;
	private final long numRows;
	private final long numColumns;

    private RandomAccessFile imageFile;
	private RandomAccessFile rowIndex;
	private RandomAccessFile tileIndex;

	private boolean DEBUGMODE = false;

	/**
	 * Prebuilt runs of empty records that fill a new row index or a new column table in one write.
	 */
	private ByteBuffer rowBuffer;
	private ByteBuffer colBuffer;

	/**
	 * Shared by writeTile as producer, run as the sole consumer, and getTile, which scans it for
	 * tiles not yet on disk.
	 */
	private BlockingQueue<WriteData> queue;

	private Thread writeThread;

	public IndexedTileOutputStream(String folder, String setname, int level ) {
        setname = replaceInvalidChars( setname );
        String relativeBaseDir = folder+"/"+setname;
		imageFilename = relativeBaseDir+"/_"+level+FILE_TILES;
		String rowIndexName = relativeBaseDir+"/_"+level+FILE_ROWINDEX;
		String tileIndexName = relativeBaseDir+"/_"+level+FILE_TILEINDEX;
		this.level = level;
        queue = new ArrayBlockingQueue<WriteData>(MAX_BLOCKING_CAPACITY);

        // Check number of rows and number of columns and create index files for data in rows and cols
        // for each row create pointer to columns table for this level
        // for each whole in colums table create pointer to tile maffer
        // if we puting tile to index, increasing pointer to end of index file
        numRows = TileSystem.MapSizeY(level) / TileSystem.getTileSize();
        // numRows and numColumns count the level's tiles along each axis as map size in pixels
        // divided by tile size; a 1024-pixel-wide map with 256-pixel tiles has 4 columns.
        numColumns = TileSystem.MapSizeX(level) / TileSystem.getTileSize();

        File file = new File(folder, setname);
        // A directory that cannot be created is only logged; opening the files below then throws
        // and leaves isOpen false.
        if (!file.exists() && !createFolderAndCheckIfExists(file)) {
            logger.info("Can't create directory! " + file.getAbsolutePath());
        }
		try {
			imageFile = new RandomAccessFile(imageFilename, "rw");
			rowIndex = new RandomAccessFile(rowIndexName, "rw");
			// A new row index gets one -1 entry per row, meaning no row has a column table yet. An
			// existing index is kept unchanged, so tiles written earlier stay reachable.
			if (rowIndex.length()==0) {
                // заполняем пустой файл
				rowIndex.seek(0);
				try {
					createRowBuffer();
					rowIndex.write(rowBuffer.array());
				} catch (OutOfMemoryError e) {
					// When the whole buffer cannot be allocated, the same -1 entries are written
					// one long at a time.
					for (int i=0; i<numRows; i++) rowIndex.writeLong(-1);
				}
				// The row buffer is needed only once per file, so it is dropped to free its
				// memory.
				rowBuffer = null;
			}
			tileIndex = new RandomAccessFile(tileIndexName,"rw");
		} catch (Exception e) {
			if (DEBUGMODE)
				logger.error("Can't open "+imageFilename, e);
            // TODO May be we should inform user about this problem
		}
	}

    /**
     * Starts the single writer thread lazily at lowest priority. If the thread cannot be created,
     * tiles still queue but nothing drains them until a later call starts it.
     */
    private void ensureWriteThread() {
        if (writeThread==null) try {
            writeThread = new Thread(this);
            writeThread.setPriority(Thread.MIN_PRIORITY);
            writeThread.start();
        } catch (OutOfMemoryError e) {
            if (DEBUGMODE)
                logger.error("OutOfMemoryError", e);
        }
    }


    /**
     * Builds the same tiles-file path as the constructor, so callers can check the file's age
     * without opening it.
     */
    public static String imageFile(String folder, String setname, int level) {
        return folder+"/"+replaceInvalidChars(setname)+"/_"+level+IndexedTileOutputStream.FILE_TILES;
    }

    /**
     * The non-short-circuit & makes all three deletions run even after one fails; the result is
     * true only when every file was deleted.
     */
    public static boolean deleteFile(String folder, String setname, int level) {
        String relativeBaseDir = folder+"/"+replaceInvalidChars(setname);
        String imageFilename = relativeBaseDir+"/_"+level+FILE_TILES;
        String rowIndexName = relativeBaseDir+"/_"+level+FILE_ROWINDEX;
        String tileIndexName = relativeBaseDir+"/_"+level+FILE_TILEINDEX;

        File aFile = new File(imageFilename);
        boolean ret = aFile.delete();
        File aFile2 = new File(rowIndexName);
        ret = ret & aFile2.delete();
        File aFile3 = new File(tileIndexName);
        ret = ret & aFile3.delete();
        return ret;
    }

	public boolean isOpen() {
		return (imageFile != null) && (rowIndex != null) && (tileIndex != null);
	}
	
	private void createRowBuffer() throws OutOfMemoryError {
		if (rowBuffer == null) {
			rowBuffer = ByteBuffer.allocate((int)(rowRecordSize*numRows));
			for (int i=0; i<numRows; i++) rowBuffer.putLong(-1);
		}
	}
	
	private void createColBuffer() throws OutOfMemoryError {
		if (colBuffer == null) {
			// One empty 12-byte record (long -1, int -1) per column. The buffer is kept after its
			// first use and reused for every new row.
			colBuffer = ByteBuffer.allocate((int)(tileRecordsSize*numColumns));
			for (int i=0; i<numColumns; i++) {
				colBuffer.putLong(-1);
				colBuffer.putInt(-1);
			}
		}
	}

	public int getLevel() {
		return level;
	}

    /**
     * A pending tile as queued by writeTile; equals(col, row) lets getTile match it by position
     * alone.
     */
    private static class WriteData {
        private final long tilex;
        private final long tiley;
        private final int zoom;
        private final byte[] data;

        public WriteData(long tilex, long tiley, int zoom, byte[] data) {
            this.tilex = tilex;
            this.tiley = tiley;
            this.zoom = zoom;
            this.data = data;
        }

        public boolean equals(long col, long row) {
            return (tilex == col) && (tiley == row);
        }
    }

    /**
     * Stop marker queued by close; run ends when it takes one, after all entries queued before it.
     */
    private static class DeathWriteData extends WriteData {
        public DeathWriteData() {
            super(-1, -1, 0, null);
        }
    }

    /**
     * Returns true once the tile is queued, before it reaches disk; a tile for another level is
     * rejected with false.
     */
    public boolean writeTile(long col, long row, int zoomLevel, byte[] data) throws IOException {
        try {
            ensureWriteThread();
            if (zoomLevel!=level) {
                logger.error("put wrong zoom level!!!");
                return false;
            }
            queue.put(new WriteData(col, row, zoomLevel, data));
            return true;
        } catch (InterruptedException e) {
            if (DEBUGMODE)
                logger.error("writeTileCached() - InterruptedException ", e);
            return false;
        }
    }

	/**
	 * Runs only on the writer thread. Each tile is appended at the current end of the tiles file,
	 * so writing the same tile again adds a new record and the index is pointed at the newest one.
	 */
	private synchronized void writeTileToImage(long col, long row, int zoomLevel, byte[] data) throws IOException {
            if (zoomLevel!=level) {
                if (DEBUGMODE)
                    logger.error("write tile on wrong stream "+zoomLevel);
                throw new IOException("write tile on wrong stream");
            }
            if (imageFile == null) {
                if (DEBUGMODE)
                	logger.error("write tile on close stream "+imageFilename);
                throw new IOException("write tile on close stream");
            }

                // write
                try {
                    // Holding the imageFile lock keeps close and getTile out while the record and
                    // its index entry are written.
                    synchronized (imageFile) {
                        try {
                            if (imageFile == null) {
                                throw new IOException();
                            }
                            // Record layout is two MAGIC longs, column, row, data length, then the
                            // data: 36 header bytes. A record begun at 1000 has its data at 1036.
                            long writepos = imageFile.length(); // new position
                            imageFile.seek(writepos);
                            imageFile.writeLong(MAGIC);
                            imageFile.writeLong(MAGIC);
                            imageFile.writeLong(col);
                            imageFile.writeLong(row);
                            imageFile.writeInt(data.length);
                            imageFile.write(data);
                            updateIndex(col, row, writepos, data.length);
                        } catch (NullPointerException e) {
                            if (DEBUGMODE)
                                logger.error("NullPointerException", e);
                        }
                    }
                }
                catch (IOException e) {
                    if (DEBUGMODE)
                        logger.error("writeTile IOException! ", e);
                    throw e;
                }
	}

    /**
     * Finds the row's column table through the row index, creating one at the end of the tile
     * index when the row entry is -1, then writes the tile's position and length into the column's
     * 12-byte slot. I/O and memory failures are only logged, so the record then stays in the tiles
     * file without an index entry.
     */
    private void updateIndex(long col, long row, long writepos, int length) {
        // update index, seek row pointer
        try {
            // Row 5 has its entry at byte 5*8 = 40 of the row index.
            long rowposition = rowRecordSize*row;
            long rowpointer;
            synchronized (rowIndex) {
                rowIndex.seek(rowposition);
                rowpointer = rowIndex.readLong();
                if (rowpointer==-1) {
                    rowpointer = tileIndex.length();
                    tileIndex.seek(rowpointer);
                    try {						
                        // Below HONEYCOMB the buffered write is skipped and the per-column path
                        // below is taken.
                        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) throw new OutOfMemoryError();
                        createColBuffer();
                        tileIndex.write(colBuffer.array());
                    } catch (OutOfMemoryError e) {
                        // COLOMNBYTES is the same empty 12-byte record, written once per column.
                        for (int i=0; i<numColumns; i++) tileIndex.write(COLOMNBYTES);
                    }
                    // The table is complete before its offset goes into the row index, so a row
                    // entry never points past the end of the tile index.
                    rowIndex.seek(rowposition);
                    rowIndex.writeLong(rowpointer);
                }
            }
            // Column 3 of a table at offset 96 has its slot at 96 + 3*12 = 132.
            long offset = rowpointer+tileRecordsSize*col;
            synchronized (tileIndex) {
                tileIndex.seek(offset);
                tileIndex.writeLong(writepos);// tileposition
                tileIndex.writeInt(length);   // dataSize
            }
        } catch (IOException e) {
            if (DEBUGMODE)
                logger.error("writeTile IOException2! ", e);
        } catch ( OutOfMemoryError e ) {
            if (DEBUGMODE)
                logger.error("writeTile OutOfMemoryError!", e);
        }
    }

    /**
     * Queues the stop marker, waits up to 2 s for the writer thread to write the tiles queued
     * before it (interrupting it if it has not ended by then), then closes the files under the
     * imageFile lock.
     */
    public void close() {
        try {
            queue.put(new DeathWriteData());
        } catch (InterruptedException e) {
        }
        if ( writeThread != null ) {
            boolean wasClosed = false;
            try {
                writeThread.join(1000*2);
                wasClosed = true;
            } catch ( InterruptedException e ) {
            }

            // join returns after 2 s even if the thread is still running, so isAlive decides
            // whether it is interrupted.
            if ( !wasClosed || writeThread.isAlive() ) {
                writeThread.interrupt();
            }
            writeThread = null;
        }
        try {
            if ( imageFile != null ) {
                // Taking the imageFile lock waits for any tile write or getTile in progress to
                // finish before the files close.
                synchronized (imageFile) {
                    if (imageFile != null) {
                        imageFile.close();
                    }
                    imageFile = null;
                    if (rowIndex != null) {
                        rowIndex.close();
                        rowIndex = null;
                    }
                    if (tileIndex != null) {
                        tileIndex.close();
                        tileIndex = null;
                    }
                }
            }
        } catch ( IOException e ) {
        }
    }

	/**
	 * Twelve -1 bytes equal a long -1 followed by an int -1, which is the empty tile-index record.
	 */
	private static final byte[] COLOMNBYTES = new byte[] {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};

	/**
	 * Pending queue entries take precedence over the files, so a tile queued but not yet written
	 * is returned from memory as its queued array.
	 */
	public synchronized byte[] getTile(long col, long row) throws java.lang.OutOfMemoryError {
        {
            for (WriteData entry : queue) {
                if (entry.equals(col, row)) {
                    return entry.data;
                }
            }
        }
        synchronized (imageFile) {
            try {
                // read
                long rowposition = rowRecordSize * row;
                rowIndex.seek(rowposition);
                long rowpointer = rowIndex.readLong();
                if (rowpointer == -1) return null;
                long offset = rowpointer + tileRecordsSize * col;
                tileIndex.seek(offset);
                long tileposition = tileIndex.readLong();
                int dataSize = tileIndex.readInt();
                if (tileposition == -1) return null;
                // Skips the 36-byte record header to reach the tile data.
                long adjustedTilePosition = LONG_BYTES + tileposition + LONG_BYTES + LONG_BYTES + LONG_BYTES + INT_BYTES;
                byte[] tile = new byte[dataSize];
                imageFile.seek(adjustedTilePosition);
                imageFile.readFully(tile);
                return tile;
            } catch (EOFException e) {
                if (DEBUGMODE)
                    logger.error("getTile EOFException!", e);
            } catch (IOException e) {
                if (DEBUGMODE)
                    logger.error("getTile IOException!", e);
            }
            return null;
        }
	}

	private static final int INT_BYTES = Integer.SIZE / 8;
	private static final int LONG_BYTES = Long.SIZE / 8;

    /**
     * Same mapping as IndexedTileInputStream.replaceInvalidChars, so reader and writer agree on
     * file names.
     */
    public static String replaceInvalidChars(String from) {
        return from.replaceAll("&", "_").replaceAll(":", "_");
    }

    /**
     * Recursively create the directory if it does not exist.
     *
     * @param pFile
     *            the directory to create
     * @return <code>true</code> if the directory was created, <code>false</code>
     *         otherwise
     */
    private boolean createFolderAndCheckIfExists(final File pFile) {
        // mkdirs creates missing parents too, and returns false if the directory already exists.
        if (pFile.mkdirs()) {
            return true;
        }

        if (DEBUGMODE) {
            logger.debug("Failed to create "+pFile+" - wait and check again");
        }

        return false;
    }

    /**
     * The loop body is the try, so an IOException or interrupt on one entry is logged and the
     * thread goes on; only the stop marker ends it.
     */
    @Override
    public void run() {
        // сбрасываем содержимое буфера.
        while (true) try {
            WriteData entry = queue.take();
            if (entry instanceof DeathWriteData) { // смертник
                break;
            }
            if (entry instanceof  WriteData) {
                writeTileToImage(entry.tilex, entry.tiley, entry.zoom, entry.data);
            }
        }  catch (IOException ex) {
            if ( DEBUGMODE ) {
                logger.error( "writeTileCached() - IOException ", ex );
            }
        } catch (InterruptedException ex) {
            if ( DEBUGMODE ) {
                logger.error( "writeTileCached() - InterruptedException ", ex );
            }
        }
    }

}
