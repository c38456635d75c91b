/*
 * Image loader callbacks: WillLoad runs on the loader thread before decoding, DidLoad on the UI
 * thread after display.
 */
package com.melrelia.utility;

import android.widget.ImageView;

public interface AsynchronousImageLoaderDelegate {
	public void AsynchronousImageLoaderDidLoadImage(AsynchronousImageLoader loader, ImageView imageView);
	public void AsynchronousImageLoaderWillLoadImage(AsynchronousImageLoader loader, ImageView imageView);
}
