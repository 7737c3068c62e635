package org.osmdroid.tileprovider.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import org.osmdroid.tileprovider.IRegisterReceiver;

/**
 * A module that reads tiles from external storage. It follows the storage's mount state, so that
 * its loaders find nothing while the storage is gone.
 */
public abstract class MapTileFileStorageProviderBase extends MapTileModuleProviderBase {

	private volatile boolean mMounted;

	private final IRegisterReceiver mRegisterReceiver;
	private BroadcastReceiver mMountWatcher = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			readMountState();
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				onMediaMounted();
			} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
				onMediaUnmounted();
			}
		}
	};

	public MapTileFileStorageProviderBase(final IRegisterReceiver pRegisterReceiver, final int pThreadPoolSize,
			final int pPendingQueueSize) {
		this(false, pRegisterReceiver, pThreadPoolSize, pPendingQueueSize);
	}

	/** pUseSharedPool: load on the shared {@link WorkingThreadPool} rather than a pool of its own. */
	public MapTileFileStorageProviderBase(final boolean pUseSharedPool, final IRegisterReceiver pRegisterReceiver,
			final int pThreadPoolSize, final int pPendingQueueSize) {
		super(pUseSharedPool, pThreadPoolSize, pPendingQueueSize);
		readMountState();
		mRegisterReceiver = pRegisterReceiver;
		final IntentFilter mountChanges = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mountChanges.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mountChanges.addDataScheme("file");
		pRegisterReceiver.registerReceiver(mMountWatcher, mountChanges);
	}

	private void readMountState() {
		mMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	protected boolean getSdCardAvailable() {
		return mMounted;
	}

	@Override
	public void detach() {
		if (mMountWatcher != null) {
			mRegisterReceiver.unregisterReceiver(mMountWatcher);
			mMountWatcher = null;
		}
		super.detach();
	}

	/** Hook for subclasses that keep files open. */
	protected void onMediaUnmounted() {
	}

	protected void onMediaMounted() {
	}
}
