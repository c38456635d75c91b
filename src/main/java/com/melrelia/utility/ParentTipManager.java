/*
 * A singleton, built on first use, that gathers parent tips from two sources: each challenge's own
 * tip from the shared Game, and title and content pairs parsed from the generic_tips.txt asset. It
 * keeps them in three arrays: challenge tips, generic tips, and all tips with the challenge tips
 * first. Lookups go by numeric id, by title, or by challenge with a random generic fallback.
 */
package com.melrelia.utility;

import android.util.Log;

import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.model.ParentTip;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.math.cMath;
import com.evrator.jcube.media.FileIO;

import java.util.ArrayList;
import java.util.List;

public class ParentTipManager {
	
	// Shared instance
	private static ParentTipManager sharedInstance = null;
	
	private ParentTip [] challengeTips;
	private ParentTip [] genericTips;
	
	private ParentTip [] allTips;
	
	private ParentTipManager() {
		List<ParentTip> challengeTips = new ArrayList<ParentTip>();
		List<ParentTip> genericTips = new ArrayList<ParentTip>();
		List<ParentTip> allTips = new ArrayList<ParentTip>();
		
		Game gameInstance = Game.getSharedInstance();
		for (Challenge c : gameInstance.getAllChallenges()) {
			ParentTip t = c.parentTip();
			// A challenge tip missing its title or content is logged by challenge name and left
			// out of every array.
			if (t.title == null || t.content == null) {
				Log.e("2B_DEBUG", c.name);
			}
			else {
				challengeTips.add(t);
			}
		}
		
		// Load all the generic tips from a text resource file and load
		// them into an array for retrieval
		String [] resources = FileIO.LoadAssetToStringArray("generic_tips.txt", cGlobal.getApplicationContext().getAssets());
		ParentTip currentTip = null;
		for (String s : resources) {
			// A "title:" line starts a new tip with empty content, and a following "content:" line
			// fills it in. For example, "title:Sleep" then "content:Read a story" gives one tip.
			// Other lines are ignored, and text after the prefix is kept exactly as written.
			if (s.startsWith("title:")) {
				String title = s.substring("title:".length());
				currentTip = new ParentTip(title, "");
				genericTips.add(currentTip);
			}
			else if (s.startsWith("content:")) {
				String content = s.substring("content:".length());
				currentTip.content = content;
			}
		}
		
		// Load all parent tips into one array
		for (ParentTip pt : challengeTips) {
			allTips.add(pt);
		}
		for (ParentTip pt : genericTips) {
			allTips.add(pt);
		}
		
		this.challengeTips = new ParentTip[challengeTips.size()];
		challengeTips.toArray(this.challengeTips);
		
		this.genericTips = new ParentTip[genericTips.size()];
		genericTips.toArray(this.genericTips);
		
		this.allTips = new ParentTip[allTips.size()];
		allTips.toArray(this.allTips);
	}
	
	/**
	 * The first call builds the tips; later calls return the same instance without reloading.
	 */
	public static ParentTipManager getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new ParentTipManager();
		}
		return sharedInstance;
	}
	
	/**
	 * These getters return the stored arrays themselves, so changes a caller makes show up in the
	 * manager.
	 */
	public ParentTip [] getChallengeTips() {
		return this.challengeTips;
	}
	
	public ParentTip [] getGenericTips() {
		return this.genericTips;
	}
	
	public ParentTip [] getAllTips() {
		return this.allTips;
	}
	
	/**
	 * Scans all tips and returns the first with a matching id, or null if none match.
	 */
	public ParentTip getTipWithId(int id) {
		ParentTip ret = null;
		for (ParentTip pt : allTips) {
			if (pt.getNumId() == id) {
				ret = pt;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Title matching is exact and case-sensitive; the first match wins, or null if none match.
	 */
	public ParentTip getTipWithTitle(String title) {
		ParentTip ret = null;
		for (ParentTip pt : this.allTips) {
			if (pt.title.equals(title)) {
				ret = pt;
				break;
			}
		}
		return ret;
	}
	
	public ParentTip getTipForChallenge(Challenge c) {
		ParentTip ret = null;
		
		// First try and find the title of the parent tip in the list of all tips
		// If it wasn't found then use one of the generic ones
		for (ParentTip pt : this.allTips) {
			// All tips are searched, so a generic tip can also match a challenge's parentTipTitle.
			if (pt.title.equals(c.parentTipTitle)) {
				ret = pt;
				break;
			}
		}
		if (ret == null) {
			// If nothing matches, a random generic tip is chosen, with index bounds 0 and length -
			// 1 passed to randIntInRange.
			int randIndex = cMath.randIntInRange(0, genericTips.length - 1);
			ret = genericTips[randIndex];
		}
		
		return ret;
		
	}
}
