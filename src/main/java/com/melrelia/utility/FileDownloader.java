/*
 * Downloads each task's URL to its destination on a background thread and posts exactly one
 * NotificationCenter notification per run, either all-finished or ended-due-to-error. run first
 * sums the content sizes to choose how progress is measured, then queues one Downloader per task
 * on a single low-priority worker and waits with a size-based timeout. Each Downloader writes to
 * destination plus ".temp" and renames the file only on success, recording failures in the shared
 * noErrorsSoFar flag. getProgress reads the counters that the workers update.
 */
package com.melrelia.utility;

import android.util.Log;

import com.evrator.jcube.NotificationCenter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/* This class uses a supplied array of DownloadTasks and downloads
 * the file for each from the web to the native filesystem. The 
 * progress of the download is decipherable using the "getProgress()" method,
 * which returns a float value between 0 and 1 (1 = 100%).
 * The class posts a notification using the NotificationCenter class
 * upon finishing the download, regardless of success. 
 */
public class FileDownloader extends Thread {
	/**
	 * With one worker thread, the queued downloads run one at a time in task order.
	 */
	private final int NUM_THREADS = 1;
	private final int BUFFER_SIZE = 1024;
	/**
	 * For example, 5 MB in total (5242880 bytes) gives 1000 * 5 + 1 = 5001 seconds.
	 */
	private final int TIMEOUT_PER_MB = 1000; // timeout value per 1 MB of content to download (in seconds)
	private final String TEMP_SUFFIX = ".temp";
  
	/**
	 * These are the notification names posted at the end of run; listeners match on these strings.
	 */
	public static final String ALL_FILES_FINISHED_DOWNLOADING = "2B_ALL_FILES_FINISHED_DOWNLOADING";
	public static final String DOWNLOAD_ENDED_DUE_TO_ERROR = "2B_DOWNLOADING_ENDED_DUE_TO_ERROR";
    
    private DownloadTask[] tasks = null;
    private int totalLength = 0;
    private Integer totalLengthDownloaded = 0;
    private Integer numFilesDownloaded = 0;
    /**
     * This stays true only if every task's size is known up front; otherwise progress counts
     * finished files instead of bytes.
     */
    private boolean accurateProgressGuage = true;
    /**
     * Workers clear this under a lock on the outer instance, and run reads it after the executor
     * has terminated.
     */
    private boolean noErrorsSoFar = true;
    
    public static class DownloadTask {
    	public String source;
    	public String destination;
    	public int knownSize;
    	
    	public DownloadTask(String src, String dst) {
    		this.source = src;
    		this.destination = dst;
    		// A size of 0 makes run ask the server for the content length instead.
    		this.knownSize = 0; // i.e. unknown file size
    	}
    
    	public DownloadTask(String src, String dst, int size) {
    		this.source = src;
    		this.destination = dst;
    		this.knownSize = size;
    	}
    }
    
    /**
     * When byte-based, this is bytes read over the summed size. Until run has summed the sizes,
     * totalLength is 0 and the float division gives NaN. Otherwise it is renamed files over tasks,
     * e.g. 3 of 4 gives 0.75.
     */
    public float getProgress() {
        if (accurateProgressGuage) {
            return (float)totalLengthDownloaded / (float)totalLength;
        }
        else {
            return (float)numFilesDownloaded / (float)tasks.length;
        }
    }
    
    public FileDownloader(DownloadTask[] files, int threadPriority) {
        this.tasks = files;
        this.setPriority(threadPriority);
    }
    
    /**
     * If tasks is null, nothing is downloaded and no notification is posted.
     */
    public void run() {
    	if (tasks != null) {
            // Removes any leftover .temp files at the destinations before starting.
            cleanupTempFiles();
            
    		// Figure out the total content-length of all
    		// the URLs that need downloading
            for (DownloadTask t : tasks) {
                // A positive known size is used without opening a connection.
                if (t.knownSize > 0) {
                    totalLength += t.knownSize;
                }
                else {
                    try {
                        URL url = new URL(t.source);
                        URLConnection connection = url.openConnection();
                        int filesize = connection.getContentLength();
                        if (filesize > 0) {
                            totalLength += filesize;
                        }
                        else {
                            // One unknown or failed size discards the whole sum and stops the
                            // loop, which switches progress to counting files.
                            totalLength = 0;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        totalLength = 0;
                        break;
                    }
                }
            }
            if (totalLength <= 0) {
                accurateProgressGuage = false;
            }
        	
        	// Assigns level-1 priority to each thread
            ExecutorService downloadExecutor = Executors.newFixedThreadPool(NUM_THREADS, 
            		new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r);
                            // Workers get minimum priority whatever priority was passed to the
                            // constructor, which applies only to this coordinating thread.
                            t.setPriority(Thread.MIN_PRIORITY);
                            return t;
						}
            	}
            );
            
            // Execute the tasks
            for (DownloadTask t : tasks) {
                downloadExecutor.execute(new Downloader(t.source, t.destination));
            }
            // shutdown stops new submissions but lets the queued downloads run, so
            // awaitTermination below waits for all of them.
            downloadExecutor.shutdown();
            
            // Wait until all downloads have finished, with a timeout
            // based on the amount of content to prevent an eternal hang
            try {
            	// Without byte sizes the limit is an hour per task, e.g. 3 tasks give 10800
            	// seconds.
            	int timeout = 3600 * tasks.length;
                if (accurateProgressGuage) {
                    timeout = (int)((float)TIMEOUT_PER_MB * ((float)totalLength/(1024.f*1024.f)) + 1.f);
                }
                if (downloadExecutor.awaitTermination(timeout, TimeUnit.SECONDS)) {
                    if (!noErrorsSoFar) {
                        Log.e("2B_DEBUG", "Some downloads may not have completed successfully.");
                        NotificationCenter.getDefaultCenter().postNotification(DOWNLOAD_ENDED_DUE_TO_ERROR);
                    }
                    else {
                        Log.v("2B_DEBUG", "Done downloading - no errors reported.");
                        NotificationCenter.getDefaultCenter().postNotification(ALL_FILES_FINISHED_DOWNLOADING);
                    }
                }
                else {
                    Log.e("2B_DEBUG", String.format("Timeout while downloading files (timeout was %d seconds)", timeout));
                    // shutdownNow interrupts the running download. The temp files are deleted only
                    // after waiting for the worker, so a file still being written is not left
                    // behind.
                    downloadExecutor.shutdownNow();
                    if (!downloadExecutor.awaitTermination(60, TimeUnit.SECONDS)) {                       
                    	Log.e("2B_DEBUG", "downloadExecutor did not shut down");
                    }
                    cleanupTempFiles();
                    NotificationCenter.getDefaultCenter().postNotification(DOWNLOAD_ENDED_DUE_TO_ERROR);
                }
            }
            catch (InterruptedException e) {
            	Log.e("2B_DEBUG", "File downloading was interrupted!");
            	e.printStackTrace();
            	downloadExecutor.shutdownNow();
                cleanupTempFiles();
            	NotificationCenter.getDefaultCenter().postNotification(DOWNLOAD_ENDED_DUE_TO_ERROR);
            }
        }
    }
    
    /**
     * Deletes the temp file for each task; a missing file is simply skipped by delete.
     */
    private void cleanupTempFiles() {
    	for (DownloadTask t : tasks) {
            File tempFile = new File(t.destination+TEMP_SUFFIX);
            tempFile.delete();
        }
    }
    
    /**
     * Copies one URL to destination plus ".temp" and renames it on success, so a partial download
     * never sits at the final name.
     */
    private class Downloader implements Runnable {
        private String source;
        private String destination;
        
        public Downloader (String source, String destination) {
        	this.source = source;
        	this.destination = destination;
        }
        
    	@Override
		public void run() {
    		// This starts true and is cleared only after the whole copy loop, so any exception
    		// leaves it set.
    		boolean error = true;
        	InputStream input = null;
        	OutputStream output = null;
    		try {
    			input = new BufferedInputStream(new URL(source).openStream(), BUFFER_SIZE);
                output = new BufferedOutputStream(new FileOutputStream(destination+TEMP_SUFFIX));

    			byte data[] = new byte[BUFFER_SIZE];
    			int count;
    			while ((count = input.read(data)) != -1) {
    				output.write(data, 0, count);
    				// Bytes are counted only in byte-based mode, where getProgress uses them.
    				if (accurateProgressGuage) {
                        synchronized (totalLengthDownloaded) {
        				    totalLengthDownloaded = totalLengthDownloaded + count;	
                        }
                    }
    			}
    			error = false;
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} finally { // close connections
    			if (input != null) {
    				try {
    					input.close();
    				} catch (IOException ignored) {
    				}
    			}
      			if (output != null) {
    				try {
      					// Flushing before closing pushes the last buffered bytes into the temp
      					// file before the rename below.
      					output.flush();
    					output.close();
      				} catch (IOException ignored) {
    				}
      			}
      		}
      		
      		// Check if we were successful - if so, rename the temp output file
      		// to the desired name
      		File tempFile = new File(destination+TEMP_SUFFIX);
      		if (error) {
      			Log.e("2B_DEBUG", "Error while downloading: " + source);
                synchronized (FileDownloader.this) {
                    noErrorsSoFar = false;
                }
      			if (tempFile.exists()) {
      				tempFile.delete();
      			}
      		}
      		else {
      			File finishedDownload = new File(destination);
      			// A failed rename counts as an error, so the file is not added to
      			// numFilesDownloaded.
      			if (tempFile.renameTo(finishedDownload)) {
      				Log.v("2B_DEBUG", "Finished downloading: " + source);
                    synchronized (numFilesDownloaded) {
                        numFilesDownloaded = numFilesDownloaded + 1;
                    }
      			}
      			else {
      			  	Log.e("2B_DEBUG", "Error renaming " + tempFile.getAbsolutePath());
                    synchronized (FileDownloader.this) {
                        noErrorsSoFar = false;
                    }
      			}
      		}
    	}
	}
}
