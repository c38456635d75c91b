package com.melrelia.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A tip for the parent with a title, content and an optional image.
 */

public class ParentTip extends SesameModelObject {

	private static final long serialVersionUID = -3141165619644780456L;
	
	public ParentTip(String aTitle, String aContent) {
		title = aTitle;
		content = aContent;
	}

	public String title;
	
	public String imageName = null; // asset path of the image, including the file extension
	public String content;

	// load the image from the assets
	public Bitmap getImage( Context context ) {
		// This returns null when there is no imageName, when the asset cannot be opened, or when
		// BitmapFactory cannot decode the stream.
		Bitmap bitmap = null;
		
		if( imageName != null ) {
			try {
				InputStream imageStream = context.getAssets().open(imageName);
				bitmap = BitmapFactory.decodeStream(imageStream);
				imageStream.close();
			} catch (IOException e) {
				// couldn't find the image, so just return null here.
			}
		}
				
		return bitmap;	
	}
}
