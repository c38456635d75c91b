/*
 * Loads a TrueType font from the app's assets and applies it to a TextView. The two named helpers
 * pass fixed names to loadFont, which appends ".ttf" to form the asset path and creates a new
 * Typeface on each call.
 */
package com.melrelia.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtility {
	public static void loadChalkdusterFont(Context context, TextView textView) {
		loadFont(context, textView, "Chalkduster");
	}
	
	public static void loadAppleCasualFont(Context context, TextView textView) {
		loadFont(context, textView, "AppleCasual");
	}
	
	public static void loadFont(Context context, TextView textView, String ttfName) {
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), ttfName + ".ttf");
		textView.setTypeface(typeface);
	}
}
