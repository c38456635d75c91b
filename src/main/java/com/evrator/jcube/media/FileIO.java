/*
 * Static helpers that downsample image bytes and save them as a PNG, copy one stream into another,
 * read a text asset as lines or as one string, read a whole Readable, and drop a file name's
 * extension. Failures are caught and logged under the "2B_DEBUG" tag instead of thrown, so callers
 * get a partial or empty result rather than an exception.
 */
package com.evrator.jcube.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Scanner;

public class FileIO {

	/**
	 * Downsamples the JPEG-or-other bytes, writes them as a PNG to one fixed path and returns true;
	 * exceptions are only logged. Bytes that can't be decoded return false and write nothing.
	 */
	public static boolean StoreByteImage(final Context theContext, final byte[] imageData, final int quality, final String expName) {

	    final File sdMainDirectory = new File("/sdcard/Documents");
	    final String nameFile  = "byteFile";

	    try {
	        final BitmapFactory.Options options=new BitmapFactory.Options();
	        // Asks the decoder to keep about one pixel in five along each side (the decoder may
	        // round the factor), which cuts memory before saving.
	        options.inSampleSize = 5;
	        final Bitmap myImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length,options);
	        if (myImage == null) {
	            return false;
	        }
            final String finalFile = sdMainDirectory.toString() + "/" + nameFile + ".png";
            final FileOutputStream fos =  new FileOutputStream(finalFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            myImage.compress(Bitmap.CompressFormat.PNG, quality , bos);
            
            // Flush and close up
            bos.flush();
            bos.close();
            
            // Frees the pixel memory at once, so the bitmap must not be used after this.
            myImage.recycle();

	    } catch (FileNotFoundException e) {
	    	Log.e("2B_DEBUG", Log.getStackTraceString(e));
	        e.printStackTrace();
	    } catch (IOException e) {
	    	Log.e("2B_DEBUG", Log.getStackTraceString(e));
	        e.printStackTrace();
	    }

	    return true;
	}
	
	/**
	 * Copies in 1024-byte chunks until read reports end of stream. Neither stream is flushed or
	 * closed here, so the caller owns both, and an error leaves the output with only the chunks
	 * written so far.
	 */
	public static void CopyStream(final InputStream is, final OutputStream os)
    {
        final int buffer_size = 1024;
        try
        {
            byte[] bytes = new byte[buffer_size];
            while(true)
            {
              int count = is.read(bytes, 0, buffer_size);
              if(count == -1)
                  break;
              // Only count bytes are written, since the last read usually fills just part of the
              // buffer.
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){
        	Log.e("2B_DEBUG", Log.getStackTraceString(ex));
        	ex.printStackTrace(); 
        }
    }
	
	/**
	 * Returns one element per line of the asset, without line terminators, and an asset with no
	 * text gives an empty array.
	 */
	public static String [] LoadAssetToStringArray(final String assetName, final AssetManager theAssetManager) {
		
        InputStreamReader inr = null;
        try {
			inr = new InputStreamReader(theAssetManager.open(assetName));
        }
		catch(final FileNotFoundException ex) {
			Log.e("2B_DEBUG",String.format("Error - could not find file %s", assetName));
		}
		catch(final IOException ex) {
			ex.printStackTrace();
		}
		
		final BufferedReader reader = new BufferedReader(inr);		

		final ArrayList<String> theFile = new ArrayList<String>();
        try {
        	String line;
			while((line = reader.readLine()) != null)
			{
				theFile.add(line);
			}
		}
		catch(final IOException ex) {
			ex.printStackTrace();
		}
		return theFile.toArray(new String[theFile.size()]);
		
	}
	
	public static String LoadAssetToString(final String assetName, final AssetManager theAssetManager) {
		String aFileText = "";
        InputStreamReader inr = null;
        try {
			inr = new InputStreamReader(theAssetManager.open(assetName));
        }
		catch(final FileNotFoundException ex) {
			Log.e("2B_DEBUG",String.format("Error - could not find file %s", assetName));
		}
		catch(final IOException ex) {
			ex.printStackTrace();
		}
		
		final BufferedReader reader = new BufferedReader(inr);		

        try {
			String line;
			while((line = reader.readLine()) != null)
			{
			    // Each line is prefixed with a newline, so lines "a" and "b" yield "\na\nb" with a
			    // leading newline, and an empty asset gives "".
			    aFileText += "\n" + line;
			}
		}
		catch(final IOException ex) {
			ex.printStackTrace();
		}
		return aFileText;
	}
	
	public static String LoadReadableToString(final Readable theInput) {
		// The \\A delimiter matches only at the start of input, so the single next token is all of
		// the remaining text, and on empty input next throws NoSuchElementException.
		final Scanner s = new Scanner(theInput).useDelimiter("\\A");
		return s.next();
	}
	
	public static String stripFileExtension(final String theString) {
		// Cuts at the last dot, so "a.b.png" becomes "a.b", and a name with no dot comes back
		// unchanged.
		return (theString.lastIndexOf('.') != -1) ? theString.substring(0, theString.lastIndexOf('.')) : theString;
	}
	
}
