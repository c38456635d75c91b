/*
 * Lazily created singleton that holds the built-in list of ten videos and downloads any video
 * whose file is not on external storage. downloadMissingVideos checks each of the game's videos on
 * disk, builds one download task per missing file, registers for finish, error and exit
 * notifications, and shows an ongoing system notification with a progress bar. It then starts the
 * downloader and a low-priority thread that refreshes that bar every five seconds.
 * onDownloadFinish closes the cycle by clearing the shared downloader field and removing the
 * notification. A non-null downloader means a download is running; it blocks a second start and
 * keeps the refresh thread looping.
 */
package com.melrelia.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.melrelia.R;
import com.melrelia.model.Game;
import com.melrelia.model.Video;
import com.evrator.jcube.NotificationCenter;
import com.evrator.jcube.cGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoManager {
	private static VideoManager sharedInstance = null;
	/**
	 * Sizes the array that createDefaultVideoState fills at indices 0 through 9.
	 */
	public static final int NUM_VIDEOS = 10;
	/**
	 * The same id is passed to notify and to cancel, which is how onDownloadFinish removes the
	 * notification shown here.
	 */
	private final int NOTIFICATION_TAG = 42;
	/** Setting (a system property) for the address the videos download from; without it, the videos' own address. */
	public static final String VIDEO_ADDRESS_SETTING = "melrelia.videoAddress";
	/**
	 * Used as a base that the file name is appended to directly, so it ends in a separator.
	 */
	private static final String DEFAULT_VIDEO_ADDRESS = "http://commondatastorage.googleapis.com/achieveit/";
	
	/** The videos that should exist when the app first starts */
	private Video[] startingVideoState;
	/**
	 * Null when no download is running: before the first start, when nothing was missing, and
	 * after onDownloadFinish.
	 */
	private FileDownloader downloader = null;
	
	public static VideoManager getSharedInstance() {
		// The first call builds the instance, and with it the default video list.
		if (sharedInstance == null) {
			sharedInstance = new VideoManager();
		}
		
		return sharedInstance;
	}
	
	public static Video[] getStartingVideoState() {
		// Returns the held array itself, so callers share and can change the same Video objects.
		return getSharedInstance().startingVideoState;
	}
	
	/** Private constructor forces singleton pattern */
	private VideoManager() {
		startingVideoState = createDefaultVideoState();
	}
	
	/**
	 * Stops at the first missing file, so videos after it keep their old isDownloaded value; an
	 * empty list counts as all present.
	 */
	public boolean doLocalVideosAllExist() {
		Video[] videos = Game.getSharedInstance().getAllVideos();
		
		for (Video video : videos) {
			File videoFile = new File(ExternalAssetsManager.pathForVideo(video.fileName));
			if (!videoFile.exists()) { video.isDownloaded = false; return false; }
			else video.isDownloaded = true;
		}
		return true;
	}
	
	public void downloadMissingVideos() {
		// While a download is running, a second call does nothing at all.
		if (downloader == null) {
			
			List<Video> filesToDownload = new ArrayList<Video>();
			Video[] videos = Game.getSharedInstance().getAllVideos();
			for (Video video : videos) {
				File videoFile = new File(ExternalAssetsManager.pathForVideo(video.fileName));
				if (!videoFile.exists()) {
					filesToDownload.add(video);
					video.isDownloaded = false;
				} else {
					video.isDownloaded = true;
				}
			}
			
			// Returns before any listener or notification exists, so there is nothing to clean up.
			if (filesToDownload.size() == 0) {
				Log.v("2B_DEBUG", "No videos need to download");
				return;
			}
			
			FileDownloader.DownloadTask[] tasks = new FileDownloader.DownloadTask[filesToDownload.size()];
			for (int i=0; i < filesToDownload.size(); i++ ) {
				// The base comes from the system property when it is set, else the default, with
				// the file name appended; the Video's own externalUrl is not used here.
				tasks[i] = new FileDownloader.DownloadTask(System.getProperty(VIDEO_ADDRESS_SETTING, DEFAULT_VIDEO_ADDRESS) + filesToDownload.get(i).fileName, ExternalAssetsManager.pathForVideo(filesToDownload.get(i).fileName), filesToDownload.get(i).sizeInBytes);
			}
			Log.v("2B_DEBUG", String.format("Starting download for %d videos", filesToDownload.size()));
			downloader = new FileDownloader(tasks, 1);
			
			// Success, error and app exit all route to onDownloadFinish, so each way a download
			// ends clears the downloader and the notification.
			NotificationCenter.getDefaultCenter().addListener(this, "onDownloadFinish", "2B_ALL_FILES_FINISHED_DOWNLOADING");
			NotificationCenter.getDefaultCenter().addListener(this, "onDownloadFinish", "2B_DOWNLOADING_ENDED_DUE_TO_ERROR");
			NotificationCenter.getDefaultCenter().addListener(this, "onDownloadFinish", "2B_APPLICATION_WILL_EXIT");
			
			final Notification notification = new Notification(R.drawable.icon, "Downloading...", System.currentTimeMillis());
			// Ongoing, so it stays until cancelled in onDownloadFinish.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.contentIntent = PendingIntent.getActivity(cGlobal.getApplicationContext(), 0, new Intent(), 0);
			notification.contentView = new RemoteViews(cGlobal.getApplicationContext().getPackageName(), R.layout.download_notification_layout);
			// Maximum 100 with determinate progress, matching the whole-number percentage the
			// refresh loop sets.
			notification.contentView.setProgressBar(R.id.download_notification_progress, 100, 0, false);
			final NotificationManager notificationManager = (NotificationManager)cGlobal.getApplicationContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_TAG, notification);
			// Started only now, so that however soon the downloads end, their end finds the
			// listeners and the notification in place.
			downloader.start();
			
			// Start a new thread to update the notification
			Thread updateDownloadThread = new Thread() {
				// Set either by the all-finished notification or when the loop finds the
				// downloader cleared, so an error or exit also ends the loop.
				private boolean completed = false;
				
				@SuppressWarnings("unused")
				private void videosAllDownloaded() {
					completed = true;
				}
				
				public void run() {
					NotificationCenter.getDefaultCenter().addListener(this, "videosAllDownloaded", "2B_ALL_FILES_FINISHED_DOWNLOADING");
					
					while (!completed) {
						// Read once: onDownloadFinish may clear the field at any time.
						FileDownloader currentDownloader = downloader;
						if (currentDownloader != null) {
							float progress = currentDownloader.getProgress();
							// The cast truncates, e.g. progress 0.376 shows as 37 and 0.999 as 99.
							int progressAsPercentage = (int)(100 * progress);
							notification.contentView.setProgressBar(R.id.download_notification_progress, 100, progressAsPercentage, false);
							notificationManager.notify(NOTIFICATION_TAG, notification);
						} else {
							// After onDownloadFinish clears the field, the loop ends after at most
							// one more five-second sleep.
							completed = true;
						}
						
						try {
							Thread.sleep(5000); // update progress every 5 seconds
						} catch (InterruptedException e) {
							// An interruption is only logged; the loop keeps running until
							// completed is set.
							Log.v("2B_DEBUG", "Failed to sleep in download notification update");
						}
					}
				}
			};
			updateDownloadThread.setPriority(Thread.MIN_PRIORITY);
			updateDownloadThread.start();
		}
	}
	
	
	/**
	 * 
	 * @return between 0 and 1
	 */
	public float getDownloadProgress() {
		// Also 0 after a finished download, because onDownloadFinish clears the field.
		return downloader == null ? 0 : downloader.getProgress();
	}
	
	/** Used on notification event */
	@SuppressWarnings("unused")
	private void onDownloadFinish(NotificationCenter.Notification notification) {
		// Only success marks every video downloaded; on error or exit the flags stay as the scan
		// in downloadMissingVideos left them.
		if (notification.notificationName.equals("2B_ALL_FILES_FINISHED_DOWNLOADING")) {
			for (Video video : Game.getSharedInstance().getAllVideos()) {
				video.isDownloaded = true;
			}
		}
		
		if (downloader != null) {
			downloader.interrupt();
		}
		// Clearing the field lets a later downloadMissingVideos start again and stops the refresh
		// loop.
		downloader = null;
		final NotificationManager notificationManager = (NotificationManager)cGlobal.getApplicationContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_TAG);
	}
	
	/**
	 * Fixed list where index i holds order i+1; every externalUrl uses the default address, not
	 * the system property.
	 */
	private Video[] createDefaultVideoState() {
		Video[] result = new Video[NUM_VIDEOS];
		
		String externalMp4Directory = DEFAULT_VIDEO_ADDRESS;
		
		// 0
		Video video = new Video();
		video.fileName = "SC_1_ThreeJarsv2.mp4";
		video.keyframeRes = R.drawable. sc_1_threejarsv2;
		video.identifier = "SC1VIDEO";
		video.order = 1;
		video.externalUrl = externalMp4Directory + video.fileName;
		video.sizeInBytes = 9238819;
		result[0] = video;
		
		// 1
		video = new Video();
		video.fileName = "SC_2_PlantFlower.mp4";
		video.keyframeRes = R.drawable. sc_2_plantflower;
		video.identifier = "SC2VIDEO";
		video.order = 2;
		video.externalUrl = externalMp4Directory + video.fileName;
		video.sizeInBytes = 3525843;
		result[1] = video;
		
		// 2
		video = new Video();
		video.fileName = "SC_3_PretendStore.mp4";
		video.keyframeRes = R.drawable. sc_3_pretendstore;
		video.identifier = "SC3VIDEO";
		video.order = 3;
		video.externalUrl = externalMp4Directory + video.fileName;
		video.sizeInBytes = 8386240;
		result[2] = video;
		
		// 3
		video = new Video();
		video.fileName = "SC_4_LaundryTime.mp4";
		video.keyframeRes = R.drawable. sc_4_laundrytime;
		video.identifier = "SC4VIDEO";
		video.order = 4;
		video.externalUrl = externalMp4Directory + video.fileName;
		video.sizeInBytes = 14538966;
		result[3] = video;
		
		// 4
		video = new Video();
		video.fileName = "SC_5_ATMs.mp4";
		video.keyframeRes = R.drawable. sc_5_atms;
		video.identifier = "SC5VIDEO";
		video.order = 5;
		video.externalUrl = externalMp4Directory + video.fileName;
		video.sizeInBytes =  11471070;
		result[4] = video;
		
		// 5
		video = new Video();
		video.fileName = "SC_6_GroceryShopping.mp4";
		video.keyframeRes = R.drawable. sc_6_groceryshopping;
		video.identifier = "SC6VIDEO";
		video.order = 6;
		video.externalUrl = externalMp4Directory + video.fileName;
		video.sizeInBytes =  9695019;
		result[5] = video;
		
		// 6
		video = new Video();
		video.fileName = "SC_7_HelpGiveMoney.mp4";
		video.keyframeRes = R.drawable. sc_7_helpgivemoney;
		video.identifier = "SC7VIDEO";
		video.order = 7;
		video.externalUrl = externalMp4Directory + video.fileName;
		video.sizeInBytes =  11682345;
		result[6] = video;
		
		// 7
		video = new Video();
		video.fileName = "SC_8_SortingCoins.mp4";
		video.keyframeRes = R.drawable. sc_8_sortingcoins;
		video.identifier = "SC8VIDEO";
		video.order = 8;
		video.externalUrl = externalMp4Directory + video.fileName;
		video.sizeInBytes = 9530086;
		result[7] = video;
		
		// 8
		video = new Video();
		video.fileName = "SC_9_WorkVisits.mp4";
		video.keyframeRes = R.drawable. sc_9_workvisits;
		video.identifier = "SC9VIDEO";
		video.order = 9;
		video.externalUrl = externalMp4Directory + video.fileName;
		video.sizeInBytes = 11824830;
		result[8] = video;
		
		// 9
		video = new Video();
		video.fileName = "SC_10_Sharing.mp4";
		video.keyframeRes = R.drawable. sc_10_sharing;
		video.identifier = "SC10VIDEO";
		video.order = 10;
		video.externalUrl = externalMp4Directory + video.fileName;
		video.sizeInBytes = 16273040;
		result[9] = video;
		
		return result;
	}
}
