/*
 * Builds Challenge objects from a line-based asset file. Each line starting with Achieve_ opens a
 * new challenge and keeps the whole line as its audio path, and later key:value lines fill that
 * challenge's fields until the next Achieve_ line, so a challenge's lines must follow its Achieve_
 * line. Lines starting with # are comments, empty lines are skipped, and any other line replaces
 * the challenge's text.
 */
package com.melrelia.utility;

import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.media.FileIO;

import java.util.ArrayList;
import java.util.List;

public class ChallengeParser {

	private static ChallengeParser sharedInstance = null;
	
	private ChallengeParser() {
	}
	
	public static ChallengeParser getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new ChallengeParser();
		}
		return sharedInstance;
	}
	
	public List<Challenge> readChallengesFromFilename(String filename) {
		String[] nuggets = FileIO.LoadAssetToStringArray(filename, cGlobal.getApplicationContext().getAssets());
		Challenge currentChallenge = null;
		List<Challenge> list = new ArrayList<Challenge>();
		for (String s : nuggets) {
			s = s.trim();
			// Only the part between the first and second colon is kept: title:Go:Now sets the name
			// to Go.
			String[] keyValueArray = s.split(":");
			if (s.startsWith("Achieve_")) {
				currentChallenge = new Challenge();
				currentChallenge.audioPath = s;
				currentChallenge.isCustomChallenge = false;
				list.add(currentChallenge);
			} else if (s.startsWith("Challenge")) {
				currentChallenge.superChallenge = false;
			} else if (s.startsWith("Super Challenge")) {
				currentChallenge.superChallenge = true;
			} else if (s.startsWith("image:")) {
				currentChallenge.imagePath = keyValueArray[1];
			} else if (s.startsWith("style:")) {
				currentChallenge.setStyle(Integer.parseInt(keyValueArray[1]));
			} else if (s.startsWith("category:")) {
				currentChallenge.categoryName = keyValueArray[1];
			} else if (s.startsWith("title:")) {
				currentChallenge.name = keyValueArray[1];
			} else if (s.startsWith("parentTip:")) {
				currentChallenge.parentTip = keyValueArray[1];
			} else if (s.startsWith("parentTipTitle:")) {
				currentChallenge.parentTipTitle = keyValueArray[1];
			} else if (s.startsWith("video:")) {
				currentChallenge.video = Game.getSharedInstance().videoWithIdentifier(keyValueArray[1]);
			} else if (s.startsWith("textureName:")) {
				currentChallenge.textureName = keyValueArray[1];
			} else if (s.startsWith("blockFrameName:")){
				// blockFrameName lines are ignored
			} else if (!s.startsWith("#") && s.length() > 0) {
				currentChallenge.text = s;
			}
		}
		return list;
	}
}
