/*
 * Serves GRIB data files as tiles. The tile's zoom level is used as the pressure level, and its x
 * value picks an entry from the list held in dtgs. setupDtgs must run first to fill that list,
 * either from a cached XML file in cacheDir or by downloading the latest list over HTTP and
 * caching it. Tile URLs and cache paths are then built from the list's filenames. Cached tile
 * files older than timestamp() make getDrawable2 return null, and newer ones are handed over as
 * raw bytes in a BinaryDrawable.
 */
package org.osmdroid.tileprovider.tilesource;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.BinaryDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.DtgParser;
import org.osmdroid.tileprovider.util.Dtgs;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("DefaultLocale")
public class TalneLioGribSource extends XYTileSource {
    
	private static final Logger logger = LoggerFactory.getLogger(TalneLioGribSource.class);
    
	private String pattern;
    private Dtgs dtgs;
    
    public TalneLioGribSource(final String aName, final String aPattern, final String... aBaseUrl) {
    	// Uses a fixed zoom range of 0 to 5, 512-pixel tiles and an empty ending. The real ending
    	// comes from imageFilenameEnding once the list is loaded.
    	super(aName, ResourceProxy.string.talnelio, 0, 5, 512, "", aBaseUrl);
    	pattern = aPattern;
        dtgs = new Dtgs();
    }
    
    public void setupDtgs(final int pressureLevel, final String cacheDir, final boolean loadCached) {
    	// The source name is also the prefix of the list's URL and of its cache file name.
    	getDtgsForPrefix(mName, pressureLevel, cacheDir, loadCached);
    }
    
    public List<Calendar> getDtgs() {
        return dtgs != null ? dtgs.getAllDates() : null;
    }

    public List<Calendar> getModificationTime() {
        return dtgs != null ? dtgs.getAllModificationTimes() : null;
    }

    
    @Override
    public String imageFilenameEnding() {
        // Returns null when dtgs is null. When the list has entries, returns the first filename's
        // extension with a leading dot. Otherwise returns mImageFilenameEnding.
        return dtgs == null ? null : dtgs.size() > 0 ? "." + MapParameterDescriptor.getEnding(dtgs.get(0).getFilename()) : mImageFilenameEnding;
    }
    
    protected String filenameIndex(final int index) {
        // A negative index falls back to the first entry.
        return dtgs == null ? null : index < 0 ? dtgs.get(0).getFilename() : dtgs.get(index).getFilename();
    }

    public String getTileURLString(final MapTile aTile) {
    	// The zoom level is used as the pressure level, and x selects the filename.
    	return getTileURLString(aTile.getZoomLevel(), filenameIndex(aTile.getX()));
    }
    
    public String getTileURLString(final int pressureLevel, final String filename) {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseUrl());
    	sb.append(pattern);
        // Example: pattern "grib/$pressurelevel/$filename", pressure level 850 and filename
        // "a.grb" give base URL + "grib/850/a.grb".
        replacePattern(sb, "$pressurelevel", String.format(Locale.ENGLISH, "%d", pressureLevel));
        replacePattern(sb, "$filename", filename);
        
        return sb.toString();
    }
    
    private static void replacePattern(final StringBuilder working, final String patternToReplace, final String replacement) {
        // Replaces every occurrence, searching from the start each time, so the replacement must
        // not contain the pattern or the loop never ends.
        while (working.indexOf(patternToReplace) != -1) {
            int index = working.indexOf(patternToReplace);
            working.replace(index, index + patternToReplace.length(), replacement);
        }
    }

    
    @Override
    public String getTileRelativeFilenameString(final MapTile tile) {
        // The cache path is pathBase()/zoom/filename, so each pressure level gets its own folder
        // and files keep the names from the list.
        return pathBase() + "/" + tile.getZoomLevel() + "/" + filenameIndex(tile.getX());
    }
    
    @Override
    public Drawable getDrawable2(final String aFilePath) throws LowMemoryException {
        byte[] bytes;
        Calendar modificationTime = timestamp();
        
        try {
        	File file = new File(aFilePath);
        	// A cached file last modified before timestamp() is stale, and returning null reports
        	// it as not loaded.
        	if (file != null && 
        		file.exists() &&
        		modificationTime.getTime().after(new Date(file.lastModified()))) {
        		logger.error("Old File " + new Date(file.lastModified()) + " => new mtime " + modificationTime.getTime());
        		return null;
        	}
        	logger.info("DATE CHECK " + modificationTime.getTime() + " < " + new Date(file.lastModified()));
            RandomAccessFile raf = new RandomAccessFile(aFilePath, "r");
            // The array is sized from the file length, and the content is passed as it is to
            // BinaryDrawable. Any IOException yields null.
            bytes = new byte[(int) file.length()];
            raf.read(bytes);
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return new BinaryDrawable(bytes);
    }
    
    protected void getDtgsForPrefix(final String prefix, final int pressureLevel, final String cacheDir, final boolean loadCached) {
        try {
            File cacheFile = null;
            if (cacheDir != null) {
                // Example: prefix "temp" and pressure level 850 give "dtgs_temp_850_temp_850.xml"
                // inside cacheDir. With no cacheDir, nothing is read back or written.
                String cacheFilename = String.format(Locale.ENGLISH, "dtgs_%s_%d_%s_%d.xml", prefix, pressureLevel, prefix, pressureLevel);
                cacheFile = new File(cacheDir, cacheFilename);
                if (loadCached) {
	                try {
	                	// The parser is built on the current dtgs, and its result replaces it. A
	                	// non-null result ends the method with no download. Any exception, such as
	                	// a missing cache file, is swallowed and falls through to the network.
	                	DtgParser parser = new DtgParser(dtgs);
	                	dtgs = parser.parse(new FileInputStream(cacheFile));
	                    if (dtgs != null)
	                    	return;
	                } catch (Exception e) {}
                }
            }
            
            // Example: base URL + "latest/temp/850/temp_850.xml", so the base URL must end with a
            // slash.
            String url = getBaseUrl() + String.format(Locale.ENGLISH, "latest/%s/%d/%s_%d.xml", prefix, pressureLevel, prefix, pressureLevel);
            Log.v("BitmapTileSourceBase", "getDtgsForPrefix " + url);

            
            final HttpClient client = MapEngineConfig.getHttpClient();
            final HttpUriRequest head = new HttpGet(url);
            final HttpResponse response = client.execute(head);
            final StatusLine line = response.getStatusLine();
            // A non-200 status or a missing body returns early and leaves dtgs unchanged.
            if (line.getStatusCode() != HttpStatus.SC_OK) {
                Log.v("BitmapTileSourceBase", "missings Dtgs " + url);
                return;
            }
            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                Log.v("BitmapTileSourceBase", "missings Dtgs2 " + url);
                return;
            }
            
            String contentEncoding = null;
            Header firstHeader = response.getFirstHeader("Content-Encoding");
            // contentEncoding is only set for a gzip header, so the test below comes down to
            // whether that header was seen.
            if (firstHeader != null && firstHeader.getValue().equalsIgnoreCase("gzip")) {
                contentEncoding = firstHeader.getValue();
            }
            
            InputStream input;
            if (contentEncoding != null && (contentEncoding.equalsIgnoreCase("gzip") || contentEncoding.indexOf("gzip") >= 0)) {
                input = new GZIPInputStream(entity.getContent());
            } else {
                input = entity.getContent();
            }
            
            // The response is copied byte by byte into the cache file, then reopened from it, so
            // the parser reads the cached copy. If the cache file can't be created, the response
            // is parsed as it stands; if copying throws midway, the partial file is deleted and
            // dtgs is left as it was.
            if (cacheFile != null) {
            	FileOutputStream os = null;
            	try {
	                os = new FileOutputStream(cacheFile);
	                int br;
	                while ((br = input.read()) >= 0) {
	                    os.write(br);
	                }
	                os.close();
	                input.close();
	                input = new FileInputStream(cacheFile);
            	} catch (Exception e) {
            		if (os != null) {
            			try { os.close(); } catch (IOException e2) {}
            			cacheFile.delete();
            			input.close();
            			return;
            		}
            	}
            }
            
            // The parsed list, from the cached copy or the response, replaces dtgs. IO and
            // protocol errors are printed and end the method with dtgs unchanged.
            DtgParser parser = new DtgParser(dtgs);
            dtgs = parser.parse(input);
            input.close();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
