package com.talnelio.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;
import java.util.Observer;

	/**
	 * ImageDownloader can be used to download Image from an url and set the image to an imageView on UI Thread
	 * Recycling of view is supported too.
	 * It uses a cache in the App cache directory
	 *
	 */
	public class ImageDownloader extends Observable
	{
		// TAG for debug purpose
		static final String TAG = ImageDownloader.class.getName();
		
		// Enable / disable debug
		private static boolean DEBUG = false;
		
		// WeakReference pointing to the associated view
		private WeakReference<ImageView> mViewReference;
		
		// The file name for this download
		private String mFilename;
		
		private String mUrl;
	
		private Activity activity;
		/**
		 * Internal thread used to download the image in background
		 */
		private Thread mThread;
		
		/**
		 * Set when a newer download takes over the view: this one then leaves the view alone
		 */
		private boolean mCancelled = false;
		
		/**
		 * Timeout used for connect and read
		 */
		private static final int TIMEOUT_MS = 4000;
	
		/**
		 * Private constructor : Only called internally
		 */
		private ImageDownloader()
		{
			
		}
	
		/**
		 * Download an image and set it to an imageView
		 * If the image is already coming from the same url, the current imageDownload
		 * is returned w/o additional downloading
		 * 
		 * @param activity Activity that need to be used to call runOnUIThread
		 * @param downloadUrl The url to download
		 * @param observer Optional observer notified with the bitmap
		 * @param aView The view to which the image need to be set
		 * @return An ImageDownloader object that can be used to cancel the download, or null if the image was taken from the cache
		 */
		public static ImageDownloader downloadImageAndSet(final Activity activity, final String downloadUrl, final Observer observer, ImageView aView )
		{
			// Built before the reuse check, so it is discarded when the view already has a
			// download for this URL.
			final ImageDownloader downloader = new ImageDownloader();
			
			// Init filename
			downloader.mFilename = filenameFromUrl(downloadUrl);
			
			// Set url and associated reference to view
			downloader.mViewReference = new WeakReference<ImageView>(aView);
			downloader.mUrl = downloadUrl;
			downloader.activity = activity;
			// Check if the view is being used by another downloader, if this is the case
			// It means the view is being recycled, in this case cancel pending download in this view
			// Associate the drawable of the view to this downloader - The drawable can then be used to cancel the download
			// However, if the file is the same, keep the current download, this download can be used
			
			final Drawable drawable = aView.getDrawable();
			// A DownloadedDrawable in the view marks it as owned by a pending downloader; this is
			// how recycled views are detected.
			if ( drawable instanceof DownloadedDrawable )
			{
				final DownloadedDrawable download = (DownloadedDrawable) drawable;
				// The drawable holds its downloader weakly, so this can be null once that
				// downloader is collected.
				if ( download.getDownloader() != null )
				{
					// The same URL reuses the running download and starts no second thread; a
					// different URL cancels the old one first, which then no longer sets the view.
					if ( download.getDownloader().mUrl.equals( downloadUrl ) )
					{
						return download.getDownloader();
					}
					else
					{
						download.getDownloader().cancelDownload();
					}
				}
			}
			
			// If downloaded in cache folder, use this file
			Bitmap bitmap = null;
			// Only the last path segment, without the query, names the cache file, so URLs ending
			// alike share one file.
			final String filename = ImageDownloader.filenameFromUrl(downloadUrl);
			File imagePath = new File(activity.getApplicationContext().getCacheDir().getAbsolutePath(), filename);
			try 
	        {
	        	// Any failure to decode the cached file leaves bitmap null and falls through to a
	        	// network download.
	        	final FileInputStream in = new FileInputStream(imagePath);
	        	bitmap = BitmapFactory.decodeStream(in);
	        	in.close();
	        	if (bitmap != null ) 
	        	{
	        		if ( observer != null)
	        		{
	        			observer.update(downloader, bitmap);
	        		}
	        		downloader.updateView( new BitmapDrawable(activity.getResources(),bitmap) );
	        		
	        		// A cache hit returns null, so the caller gets no handle to cancel.
	        		return null;
	        	}
			} 
			catch (FileNotFoundException e) 
			{
				if(DEBUG)
					Log.i(TAG,"Missing cache "+imagePath.getAbsolutePath());
			}
			catch (IOException e)
			{
			}
			catch (OutOfMemoryError e)
			{
				if ( DEBUG )
					Log.e( TAG, "OutOfMemoryError" + downloadUrl );
				// Running out of memory while decoding the cache gives up without starting a
				// download.
				return null;
			}
			
			
			// Create a new runnable and run it on the thread
			final Runnable r = new Runnable ()
			{
				public void run()
				{
					try 
					{
						// Null on any download failure; the observer and the view then receive
						// that null bitmap.
						final Bitmap bitmap = ImageDownloader.downloadImage( downloadUrl );
						// Call observer if any
						if ( observer != null)
						{
							observer.update(downloader, bitmap);
						}
						// Do the update view
						downloader.updateView( new BitmapDrawable(activity.getResources(),bitmap) );
						// Written to the cache only after the view update has been posted.
						saveBitmap( activity, downloadUrl, bitmap );
					} catch (OutOfMemoryError e) {
						Log.e( TAG, "OutOfMemoryError", e );
					}
				}
			};
			
			try 
			{
				// The marker drawable is set before the thread starts, so a later call on a
				// recycled view can find and cancel this downloader.
				downloader.mThread = new Thread( r );
				// Set a new downloaded drawable so if view is recycled it might be canceled
				aView.setImageDrawable( new DownloadedDrawable(downloader, null) );
				// Start download
				downloader.mThread.start();
			}
			catch( Exception e )
			{
				Log.e( TAG, "Exception", e );
			}
			return downloader;
	}
	
	/**
	 * Private helper to update the view
	 * @param drawable
	 */
	private void updateView( final Drawable drawable )
	{
		// If view is still available, run process on UI thread
		if (getView()!=null)
		{
			// The view is checked again on the UI thread because the weak reference may clear
			// before the runnable runs.
			activity.runOnUiThread( new Runnable() 
	        {
				public void run()
	            {
					// On ui thread 
					final ImageView v = getView();
					if ( DEBUG )
						Log.v( TAG, "updateView " + v + " drawable " + drawable );

	                if ( v != null && !mCancelled )
	                	v.setImageDrawable( drawable );
	            } 
			});
		}
		else
		{
			if ( DEBUG )
				Log.e( TAG, "NO VIEW TO UPDATE !" );
		}
	}
	
	/**
	 * return view associated with this imageDownloader
	 * @return the associated view, may be null
	 */
	public ImageView getView()
	{
		return ( mViewReference == null ) ? null : mViewReference.get();
	}

	public String getUrl()
	{
		return mUrl;
	}
	
	/**
	 * Attemps to cancel the related download
	 *
	 */
	public void cancelDownload()
	{

		// Does nothing when no thread was created.
		if ( mThread != null )
		{
			if ( DEBUG )
				Log.v( TAG, "cancel() download - " + mFilename );

			mCancelled = true;
			mThread.interrupt();
		}
	}
	
	
	/**
	 * Return a filename form an url 
	 * @param url
	 */
	static public String filenameFromUrl( String url )
	{
		String ret = url;
		int index = ret.lastIndexOf( '/');
		if ( index != -1 )
			ret = ret.substring( index + 1 );
		index = ret.lastIndexOf( '?');
		// Index 0 is excluded, so a name that starts with '?' is kept whole.
		if ( index >= 1 )
			ret = ret.substring( 0, index );
		return ret;
	}
	
	public static void saveBitmap( final Context c, final String url, final Bitmap bitmap )
	{
		try 
		{	
			if ( bitmap != null )
			{
				final String saveName = c.getApplicationContext().getCacheDir().getAbsolutePath()+File.separatorChar+ImageDownloader.filenameFromUrl(url);
				final FileOutputStream out = new FileOutputStream( saveName );
				// Tests the whole path, not just the extension; JPEG uses quality 90, and
				// everything else is saved as PNG.
				if ( saveName.contains(".jpg") )
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				else
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				
				out.close();
				if (DEBUG)
					Log.v( TAG, "save() OK " + saveName );
			}
		}
		catch (FileNotFoundException e)
		{
			if (DEBUG)
				Log.e( TAG, "FileNotFoundException", e );
		}
		catch (OutOfMemoryError e)
		{
			if (DEBUG)
				Log.e( TAG, "OutOfMemoryError", e );
		}
		catch ( IOException e )
		{
			if (DEBUG)
				Log.e( TAG, "IOException", e );
		}
	}
	
	/**
	 * Download an image form an url
	 * @param downloadUrl
	 * @return the decoded bitmap, or null on failure
	 */
	public static Bitmap downloadImage(final String downloadUrl ) throws OutOfMemoryError 
	{
		Bitmap bitmap = null;
		InputStream inputStream = null;
		
		try
		{	
			final URL url = new URL( downloadUrl );
			final URLConnection connection = url.openConnection();
			
			// Connecting and reading each get their own 4 second limit.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			
			inputStream = connection.getInputStream();
			
			if ( inputStream != null )
			{
				bitmap = BitmapFactory.decodeStream( inputStream );
			}
		} 
		catch (MalformedURLException e) 
		{
			if (DEBUG)
				Log.e( TAG, "MalformedURLException", e );
		} 
		catch ( IOException e )
		{
			if (DEBUG)
				Log.e( TAG, "IOException", e );
		}
		catch (OutOfMemoryError e)
		{
			if (DEBUG)
				Log.e( TAG, "OutOfMemoryError", e );
		} 
		finally 
		{
			if ( inputStream != null )
			{
				try {
					inputStream.close();
				} catch ( IOException e ) {
					if (DEBUG)
						Log.e( TAG, "FAILURE IOException ", e );
				}
			}
		}
		// Null after any failure, including running out of memory while decoding.
		return bitmap;
	}
	
	/**
	 * An internal class that need to be associated with the view
	 * This class is required to implement the recycling of the view
	 *
	 */
	static public class DownloadedDrawable extends ColorDrawable
	{
		private final WeakReference<ImageDownloader> mDownloaderReference;
		
		public DownloadedDrawable( ImageDownloader downloader, ColorDrawable empty)
		{
			// dummy empty ColorDrawable
			super(Color.TRANSPARENT);
			// Weak, so the view's drawable does not keep a cancelled or finished downloader alive.
			mDownloaderReference = new WeakReference<ImageDownloader>(downloader);
		}
		
		public ImageDownloader getDownloader() {
			return mDownloaderReference.get();
		}
	}
	}
