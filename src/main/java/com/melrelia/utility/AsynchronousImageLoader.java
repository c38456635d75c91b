package com.melrelia.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.melrelia.R;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.media.FileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Don't forget to add android.permission.WRITE_EXTERNAL_STORAGE to manifest
 * @WARNING uses one thread, no thread pool.
 *
 */
public class AsynchronousImageLoader {
	
	/**
	 * Keys are the strings given to displayImageInView; an int resource id is stored as its
	 * decimal string.
	 */
	private Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private boolean usingStorageCache = true;
	private boolean usingMemoryCache = true;
	private File cacheDir;
	
	public int loadingImage = R.drawable.gallery_item_placeholder;

	private ImageLoader imageLoaderThread = new ImageLoader();
	/**
	 * A stack, so the most recently queued image is loaded first. push/pop and wait/notify all use
	 * this object's monitor.
	 */
	private Stack<ImageToLoad> imageQueue = new Stack<ImageToLoad>();
	
	/**
	 * Held weakly so the loader never keeps the delegate alive. It starts empty, so callbacks are
	 * skipped until setDelegate is called.
	 */
	private WeakReference<AsynchronousImageLoaderDelegate> delegateRef = new WeakReference<AsynchronousImageLoaderDelegate>(null);
	private AsynchronousImageLoader thisLoader = null;
	
	/**
	 * 
	 * @param storageCacheName Name of the storage cache directory; if external storage is mounted the cache is kept there,
	 * 							otherwise the application's cache directory is used.
	 * 							Pass null or an empty string to disable the storage cache.
	 * @param cacheInMemory Set to false if you don't want to have fast image retrieval by keeping copies in memory.
	 */
	public AsynchronousImageLoader(String storageCacheName, boolean cacheInMemory) {
		thisLoader = this;
		// An empty name is treated like null, which turns the storage cache off.
		if (storageCacheName != null && storageCacheName.equals("")) {
			storageCacheName = null;
		}
		if (storageCacheName == null) {
			usingStorageCache = false;
		}
		
		usingMemoryCache = cacheInMemory;
		
		// The thread is only created here. queueImage starts it on the first request.
		imageLoaderThread.setPriority(Thread.MIN_PRIORITY);
		
		if (usingStorageCache) {
			// When external storage is not mounted, storageCacheName is ignored and files go in
			// the app's cache directory.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(Environment.getExternalStorageDirectory(), storageCacheName);
			}
			else {
				cacheDir = cGlobal.getApplicationContext().getCacheDir();
			}
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		}
	}
	
	public void setDelegate(AsynchronousImageLoaderDelegate delegate) {
		delegateRef = new WeakReference<AsynchronousImageLoaderDelegate>(delegate);
	}
	
	public void clearCache() {
		if (usingMemoryCache) {
			cache.clear();
		}
		if (usingStorageCache) {
			File[] files=cacheDir.listFiles();
		    for(File f:files)
		        f.delete();
		}
	}
	
	public void displayImageInView(String key, ImageView imageView, boolean resizeToImageView) {
		// if we're using caching and already have it in cache use it, otherwise get it, show a loading image until it's downloaded
		if (usingMemoryCache && cache.containsKey(key)) {
			imageView.setImageBitmap(cache.get(key));
		}
		else {
	        // The tag marks which key the view wants now. A later call for the same view replaces
	        // it, and the loader then drops the earlier result.
	        imageView.setTag(key);
	        queueImage(key, imageView);
	        imageView.setImageResource(loadingImage);
		}
	}
	
	/**
	 * Resource ids go through the string path. getBitmap only tries Integer.parseInt after the
	 * file and asset lookups fail.
	 */
	public void displayImageInView(final int res, ImageView imageView, boolean resizeToImageView) {
		this.displayImageInView(String.valueOf(res), imageView, resizeToImageView);
	}
	
	/**
	 * call to stop the loader thread, it isn't stopped automatically so you need to do it yourself
	 */
	public void stopThread() {
		// An interrupt during wait ends run through InterruptedException. Otherwise it is seen by
		// Thread.interrupted after the current image. A stopped thread is never restarted, because
		// queueImage only starts it in state NEW.
		imageLoaderThread.interrupt();
	}
	
	@SuppressWarnings("unused")
	private class ImageDisplayer implements Runnable {
		Bitmap theBitmap;
		ImageView theImageView;
		
		public ImageDisplayer(Bitmap bitmap, ImageView imageView) {
			theBitmap = bitmap;
			theImageView = imageView;
		}
		
		@Override
		public void run() {
			// Runs on the UI thread. A null bitmap from a failed load falls back to the
			// placeholder.
			if (theBitmap != null) {
				theImageView.setImageBitmap(theBitmap);
			}
			else {
				theImageView.setImageResource(loadingImage);
			}
			if (delegateRef.get() != null) {
				delegateRef.get().AsynchronousImageLoaderDidLoadImage(thisLoader, theImageView);
			}
		}
	}
	
	private class ImageLoader extends Thread {
		@Override
		public void run() {
			try {
				while(true) {
					// Sleeps until queueImage pushes and notifies. The size is checked under the
					// monitor, so a push cannot slip in before the wait, and again after waking,
					// before popping.
					synchronized(imageQueue) {
						if (imageQueue.size() == 0)
							imageQueue.wait();
					}
					if (imageQueue.size() != 0) {
						ImageToLoad imageToLoad;
						synchronized(imageQueue) {
							imageToLoad = imageQueue.pop();
						}
			        	ImageView imageView = imageToLoad.imageViewRef.get();
			        	// The view is held weakly, so one that has been collected is skipped
			        	// without loading.
			        	if (imageView != null) {
			        		if (delegateRef.get() != null) {
			        			delegateRef.get().AsynchronousImageLoaderWillLoadImage(thisLoader, imageView);
			        		}
			                Bitmap bmp = getBitmap(imageToLoad.url);
			                // The result is stored even when it is null.
			                if (usingMemoryCache) {
			                	cache.put(imageToLoad.url, bmp);
			                }
			        		Object tag = imageView.getTag();
			        		// only display if the view still wants this image
	                        if (tag != null && ((String)tag).equals(imageToLoad.url)) {
				                ImageDisplayer bd = new ImageDisplayer(bmp, imageView);
				                // The view's context must be an Activity or this cast throws.
				                Activity a = (Activity)imageView.getContext();
				                a.runOnUiThread(bd);
	                        }
			        	}
					}
					if (Thread.interrupted()) {
						break;
					}
				}
			} 
			catch (InterruptedException e) {}
		}
		
		/**
		 * Lookup order: storage cache file, local file path, asset, resource id, then network URL.
		 * Returns null when every source fails.
		 */
		private Bitmap getBitmap(String url) {
			Bitmap toReturn = null;
			
			File f = null;
			// check to see if we have the image already
			if (usingStorageCache) {
				// The file is named by the url's hash, e.g. "a" becomes file "97".
				String filename = String.valueOf(url.hashCode());
		        f = new File(cacheDir, filename);
		        try {
		            toReturn = BitmapFactory.decodeStream(new FileInputStream(f), null, null);
		            // If a cache file exists it decides the result, and no other source is tried.
		            return toReturn;
		        } catch (FileNotFoundException e) {}
			}
	        toReturn = BitmapFactory.decodeFile(url);
	        
	        if (toReturn == null) {
	        	try {
	        		InputStream is = cGlobal.getApplicationContext().getAssets().open(url);
	        		toReturn = BitmapFactory.decodeStream(is);
	        	} catch (IOException e1) {
	        		try {
	        			int res = Integer.parseInt(url);
	        			toReturn = BitmapFactory.decodeResource(cGlobal.getApplicationContext().getResources(), res);
	        			if (toReturn != null) {
	        				return toReturn;
	        			}
	        		}
	        		catch (NumberFormatException e) {	// url not a resource id
	        		}
	        		InputStream is = null;
		        	OutputStream os = null;
		        	try {
		        		boolean temp = false;
		        		// Without a storage cache the download goes to a temp file in external
		        		// storage and is deleted after decoding. With a cache it is written into
		        		// the cache file and kept.
		        		if (f == null) {
		        			temp = true;
		        			f = new File(Environment.getExternalStorageDirectory(), String.valueOf(url.hashCode())+"temp");
		        		}
		        		is = new URL(url).openStream();
		        		os = new FileOutputStream(f);
		        		FileIO.CopyStream(is, os);
		        		toReturn = BitmapFactory.decodeStream(new FileInputStream(f), null, null);
		        		if (temp) {
		        			f.delete();
		        		}
		        		// Nulled after closing so the finally block does not close them again.
		        		is.close();
		        		is = null;
		        		os.close();
		        		os = null;
		        		return toReturn;
		        	} catch (MalformedURLException e) {
		        		e.printStackTrace();
		        	} catch (IOException e) {
		        		e.printStackTrace();
		        	} finally {
		        		try {
		        			if (is != null) {
		        				is.close();
		        			}
		        			if (os != null) {
				        		os.close();
		        			}
		        		} catch (IOException ie) {}
	                }
		        	Log.e("2B_DEBUG", String.format("%s: Couldn't find image %s", this.getClass().getName(), url));
	        		toReturn = null;
	        	}
	        }
	        return toReturn;
		}
	}
	
	/**
	 * Holds the view weakly so a queued request does not keep a discarded view alive.
	 */
	private class ImageToLoad {
        public String url;
        public WeakReference<ImageView> imageViewRef;
        public ImageToLoad(String u, ImageView i){
            this.url = u; 
            this.imageViewRef = new WeakReference<ImageView>(i);
        }
    }
	
	private void queueImage(String url, ImageView imageView) {
		
        synchronized(imageQueue) {
			// Earlier requests for the same view (compared by identity) are dropped, so a reused
			// view loads only its latest key. The loader pops under the same monitor.
			Iterator<ImageToLoad> iter = imageQueue.iterator();
			while (iter.hasNext()) {
				ImageToLoad imageToLoad = iter.next();
				if (imageToLoad.imageViewRef.get() == imageView) {
					iter.remove();
				}
			}
			
            imageQueue.push(new ImageToLoad(url, imageView));
            imageQueue.notifyAll();
        }

        // getState is NEW only before the first start, so the thread is started once.
        if (imageLoaderThread.getState() == Thread.State.NEW) {
            imageLoaderThread.start();        	
        }
	}

}
