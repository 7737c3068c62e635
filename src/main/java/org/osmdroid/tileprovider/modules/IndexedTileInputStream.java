/*
 * Reads back the tiles of one zoom level from the three files that IndexedTileOutputStream writes,
 * and opens them read-only in the constructor. getTile follows two indirections. The row index
 * gives the offset of that row's column table in the tile index, and the column's record there
 * gives the tile's position and size in the tiles file. Check isOpen before calling getTile,
 * because a file that failed to open leaves its field null.
 */
package org.osmdroid.tileprovider.modules;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class-wrapper for indexed file reading of Map Tiles
 *
 *
 * <br>Keeps Data in three files:
 *<uL>
 * <li>.tiles file holds the tile data.
 * <li>.rowindex holds the index of rows of the tiles file, where tiles are stored.
 * <li>.tileindex holds the index of tiles in the file
 * </ul>
 */

public class IndexedTileInputStream  {
	static final String TAG = "IndexedTileInputStream";
	private static final Logger logger = LoggerFactory.getLogger(IndexedTileInputStream.class);

	/**
	 * A tile-index record is a long position plus an int size, 12 bytes, so column c of a row's
	 * table starts 12*c bytes into that table.
	 */
	private static final int tileRecordsSize = (Long.SIZE / 8) + (Integer.SIZE / 8);
	private static final int rowRecordSize = Long.SIZE / 8;


	private int level;
	private RandomAccessFile imageFile;
	private RandomAccessFile rowIndex;
	private RandomAccessFile tileIndex;
	private String imageFilename;
	private String rowIndexName;
	private String tileIndexName;


	private static final String FILE_MODE = "r"; // read mode for random access files

    /**
     * Must map names the same way as IndexedTileOutputStream.replaceInvalidChars so that both
     * classes open the same files; for example "a:b&c" becomes "a_b_c".
     */
    public static String replaceInvalidChars(String from) {
        return from.replaceAll( "&", "_" ).replaceAll( ":", "_" );
    }

	public IndexedTileInputStream(String folder, String setname, int level ) {
        setname = replaceInvalidChars( setname );
		imageFilename = folder+"/"+setname+"/_"+level+IndexedTileOutputStream.FILE_TILES;
		rowIndexName = folder+"/"+setname+"/_"+level+IndexedTileOutputStream.FILE_ROWINDEX;
		tileIndexName = folder+"/"+setname+"/_"+level+IndexedTileOutputStream.FILE_TILEINDEX;
		this.level = level;
		logger.debug(TAG+imageFilename);
		try {
			imageFile = new RandomAccessFile(imageFilename,FILE_MODE);
			rowIndex = new RandomAccessFile(rowIndexName, FILE_MODE);
			tileIndex = new RandomAccessFile(tileIndexName, FILE_MODE);
		} catch (IOException e) {
			logger.error("Can't open "+imageFilename);
			try {
				if (imageFile != null) imageFile.close();
				if (rowIndex != null) rowIndex.close();
			} catch (IOException e2) {
			}
		}		
	}

	public boolean isOpen() {
		return (imageFile != null) && (rowIndex != null) && (tileIndex != null);
	}

	public int getLevel() {
		return level;
	}

	public synchronized byte[] getTile(long col, long row) throws java.lang.OutOfMemoryError {
		try {
			// read
			long rowposition = rowRecordSize*row;
			rowIndex.seek(rowposition); 
			long rowpointer = rowIndex.readLong();
			// -1 marks a row with no column table yet, meaning no tile of that row was ever
			// stored.
			if (rowpointer == -1) return null;
			long offset = rowpointer+tileRecordsSize*col;
			tileIndex.seek(offset);
			long tileposition = tileIndex.readLong();
			int dataSize = tileIndex.readInt();
			if (tileposition == -1) return null;
			// Skips the 36-byte header written before each tile (two marker longs, column, row,
			// size); a record stored at 1000 has its data at 1036.
			long adjustedTilePosition = Long.SIZE/8 + tileposition+Long.SIZE/8+Long.SIZE/8+Long.SIZE/8+Integer.SIZE/8;
			byte[] tile = new byte[dataSize];			
			imageFile.seek(adjustedTilePosition); 
			imageFile.readFully(tile);
			return tile;
		} catch (EOFException e) {		
		} catch (IOException e) {		
		}
		// A read past the end of an index file throws EOFException and, like any other I/O error,
		// ends here as a missing tile.
		return null;
	}

}
