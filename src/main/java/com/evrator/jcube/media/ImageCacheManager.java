package com.evrator.jcube.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Loads http images on one background thread, keeping bitmaps in memory and files on disk named by
 * URL hash.
 */
public class ImageCacheManager {
    private File                         cacheDir;
    private int                          loadingImage               = 0;
    ImageLoader                          imageLoaderThread          = new ImageLoader();
    ImageQueue                           imageQueue                 = new ImageQueue();
    private int requiredSize                                        = 0;

    /**
     * String keys are weakly held and values softly held, so an entry can vanish at any time;
     * callers must treat a miss as normal and re-queue. Synchronized, since the loader thread
     * puts while the UI thread reads and removes.
     */
    private Map<String, SoftReference<Bitmap>> cache                = Collections.synchronizedMap(new WeakHashMap<String, SoftReference<Bitmap>>());

    public ImageCacheManager(final Context context, final String cacheName, final int loadingResourceId) {
        // Make background thread low priority, to avoid affecting UI performance
        imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

        // Find the dir to save cached images
        loadingImage = loadingResourceId;
        final String sdState = android.os.Environment.getExternalStorageState();
        if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
            final File sdDir = android.os.Environment.getExternalStorageDirectory();
            cacheDir = new File(sdDir, cacheName);
        }
        else
            cacheDir = context.getCacheDir();

        if (!cacheDir.exists()) cacheDir.mkdirs();
    }

    public void setRequiredSize(final int size) {
    	requiredSize = size;
    }
    
    public void clearCache() {
        // Delete all cached images
        cleanUp();
        final File[] files = cacheDir.listFiles();

        for (final File f : files)
            f.delete();
    }

    /**
     * Recycles bitmaps that views may still show; displayImageInView checks isRecycled before
     * reusing one.
     */
    public void cleanUp() {
        // Cleanup all internal resources
        synchronized (cache) {
            for (final SoftReference<Bitmap> ref : cache.values()) {
                final Bitmap bitmap = ref.get();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        cache.clear();
        imageQueue.clear();
    }

    public void displayImageInView(final String url, final Context context, final ImageView imageView) {

        /* Store url in the target image view so we can verify
         * it is still listed after loading the image 
         */
        imageView.setTag(url);
        // Only strings starting with "http" (https included) are loaded; anything else clears the
        // view.
        if (url.startsWith("http")) {
	        Bitmap bitmap = null;
	        if (cache.containsKey(url)) {
	            final SoftReference<Bitmap> ref = cache.get(url);
	            bitmap = ref.get();
	        }
	
	        // If bitmap is still in cache, use it
	        if (bitmap != null && !bitmap.isRecycled()) {
	            imageView.setImageBitmap(bitmap);
	        }
	        else {
	            // Drops an entry whose bitmap was collected or recycled.
	            cache.remove(url);
	            queueImage(url, context, imageView);
	            // While the image is loading, put in a placeholder in the image view
	            imageView.setImageResource(loadingImage);
	        }
        }else{
            //-- display black image
            imageView.setImageBitmap(null);
            imageView.setImageResource(0);
        }
    }

    public void stopThread() {
        // A stopped thread can't be restarted and queueImage only starts it while NEW, so no
        // images load on this instance afterwards.
        imageLoaderThread.interrupt();
    }

    // Executed in the main thread when it needs to fetch a new image
    private void queueImage(final String url, final Context context, final ImageView imageView) {
        // Drops older pending requests for this view so a reused view loads only its latest URL.
        imageQueue.Clean(imageView);

        final ImageToLoad toLoad = new ImageToLoad(url, imageView);
        synchronized (imageQueue.imagesToLoad) {
            // The stack makes the most recent request load first.
            imageQueue.imagesToLoad.push(toLoad);
            // Wakes the loader waiting on this same monitor.
            imageQueue.imagesToLoad.notifyAll();
        }

        // Start thread if it's not started yet
        if (imageLoaderThread.getState() == Thread.State.NEW) imageLoaderThread.start();
    }

    // Executed in background thread
    private Bitmap getBitmap(final String url) {
    	
        // URLs with equal hashCode share one file, so one may be served for the other.
        final String filename = String.valueOf(url.hashCode());
        final File f = new File(cacheDir, filename);

        // Is file already in cache?
        Bitmap b = decodeFile(f);
        if (b != null){
            return b;
        }

        // Fetch it from the internets if not
        try {
            // isInterrupted keeps the flag, so the loop in run still sees the interrupt and stops.
            if(!Thread.currentThread().isInterrupted()){
                try (final InputStream is = new URL(url).openStream();
                     final OutputStream os = new FileOutputStream(f)) {
                    FileIO.CopyStream(is, os);
                }
                // Decoding from the saved file gives fresh and cached images the same
                // downsampling.
                b = decodeFile(f);
            }
            return b;
        }
        catch (final Exception ex) {
            ex.printStackTrace();
			Log.e("2B_DEBUG", Log.getStackTraceString(ex));
            return null;
        }
    }

    // Decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(final File f) {
        Bitmap b = null;
        try {
            // Decode image size
            final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // Reads only outWidth and outHeight; no pixels are allocated.
            boundsOptions.inJustDecodeBounds = true;
            try (final FileInputStream boundsStream = new FileInputStream(f)) {
                BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            }

            // Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = requiredSize;
            int width_tmp = boundsOptions.outWidth, height_tmp = boundsOptions.outHeight;
            int scale = 1;
            while (true) {
                // Halves while both halves stay at least requiredSize: 1000x800 with 200 gives
                // 500x400, then 250x200, so scale 4. A size of 0 or less keeps full size.
                if (REQUIRED_SIZE<=0 || width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE) break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            if(!Thread.currentThread().isInterrupted()){
            	try (final FileInputStream stream = new FileInputStream(f)) {
            		b = BitmapFactory.decodeStream(stream, null, decodeOptions);
            	}
            }
        }
        catch (final IOException e) {
        }
        return b;
    }

    // Used to store image url and image view in a stack
    private class ImageToLoad {
        public String                    url;
        public SoftReference<ImageView>  imageView;

        public ImageToLoad(final String u, final ImageView i) {
           url = u;
           imageView = new SoftReference<ImageView>(i);
        }
    }

    class ImageQueue {
        private Stack<ImageToLoad>                  imagesToLoad      = new Stack<ImageToLoad>();

        public void Clean(final ImageView image) {
            synchronized (imagesToLoad) {
                int j = 0;
                while (j < imagesToLoad.size()){
                    final SoftReference<ImageView> softRef = imagesToLoad.get(j).imageView;
                    final ImageView imageView = softRef.get();
                    // No increment after remove, since later elements shift down into j.
                    if((imageView != null) && (imageView == image))
                        imagesToLoad.remove(j);
                    else ++j;
                }
            }
        }

        public void clear() {
        	imagesToLoad.removeAllElements();
        }
    }

    // Task for the queue
    class ImageLoader extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    // Thread waits until there are images in the
                    // queue to be processed
                    synchronized (imageQueue.imagesToLoad) {
                        if (imageQueue.imagesToLoad.size() == 0)
                            imageQueue.imagesToLoad.wait();
                    }

                    // Re-checked after waking, since clear or Clean may have emptied the stack
                    // meanwhile.
                    if (imageQueue.imagesToLoad.size() != 0) {
                        ImageToLoad toLoad;
                        synchronized (imageQueue.imagesToLoad) {
                            // Checked again under the lock, which clear and Clean also take.
                            toLoad = imageQueue.imagesToLoad.isEmpty() ? null : imageQueue.imagesToLoad.pop();
                        }
                        if (toLoad == null) continue;

                        final Bitmap bmp = getBitmap(toLoad.url);
                        if (bmp != null && !Thread.currentThread().isInterrupted()) {
                            cache.put(toLoad.url, new SoftReference<Bitmap>(bmp));
                            final ImageView imageView = toLoad.imageView.get();
                            if (imageView != null) {
                                final Object tag = imageView.getTag();
                                // Make sure we have the right view - thread safety defender
                                if (tag != null && ((String) tag).equals(toLoad.url)) {
                                    final ImageDisplayer displayer = new ImageDisplayer(bmp, imageView);
                                    // The view's context must be an Activity or this cast throws.
                                    final Activity a = (Activity) imageView.getContext();
                                    a.runOnUiThread(displayer);
                                }
                            }
                        }
                    }
                    if (Thread.interrupted()) break;
                }
            }
            catch (final InterruptedException e) {
            }
        }
    }

    // Used to display bitmap in the UI thread
    class ImageDisplayer implements Runnable {
        Bitmap         bitmap;
        ImageView      imageView;

        public ImageDisplayer(final Bitmap b, final ImageView i) {
            bitmap = b;
            imageView = i;
        }

        public void run() {
            // The bitmap can be recycled between posting and running, so the placeholder is shown
            // instead.
            if (bitmap == null || bitmap.isRecycled())
                imageView.setImageResource(loadingImage);
            else
                imageView.setImageBitmap(bitmap);
        }
    }
}
