/*
 * Builds absolute paths under the app's external files directory and creates the parent
 * directories of each path before returning it. pathFromRoot does all the joining and directory
 * creation. Every other method fixes a folder below dataAchieve and passes a name through to
 * pathFromRoot.
 */
package com.melrelia.utility;

import com.evrator.jcube.cGlobal;

import java.io.File;

/*
 * Helper class to centralise the location of external assets used by the app.
 */
public class ExternalAssetsManager {
	
	/**
	 * Joins the root with the folder and the file name, skipping whichever is null. For example,
	 * folder "dataAchieve/video" and name "a.mp4" give "<root>/dataAchieve/video/a.mp4". With both
	 * null, the root itself is returned.
	 */
	public static String pathFromRoot(String pathFromDataAchieve, String fileName) {
		
		String absolutePath = cGlobal.getApplicationContext().getExternalFilesDir(null).toString();
		if (pathFromDataAchieve != null) {
			if (fileName != null) {
				absolutePath += "/" + pathFromDataAchieve + "/" + fileName;
			}
			else {
				absolutePath += "/" + pathFromDataAchieve;
			}
		}
		else if (fileName != null) {
			absolutePath += "/" + fileName;
		}
		
		// Ensure all the necessary directories are created as well
		File file = new File(absolutePath);
		// Only the parent is created, so when fileName is null the last folder of the path is not
		// itself made. The result of mkdirs is not checked.
		File parent = file.getParentFile();
        if (parent != null) {
        	parent.mkdirs();
        }
		
		return absolutePath;
	}
	
	public static String pathForProfileAsset(int profileId, String assetName) {
		// For example, profileId 3 gives the folder dataAchieve/profile/profile3.
		return ExternalAssetsManager.pathFromRoot(String.format("dataAchieve/profile/profile%d", profileId), assetName);
	}
	
	public static String pathForCustomAsset(String assetName) {
		return ExternalAssetsManager.pathFromRoot("dataAchieve/customAssets", assetName);
	}
	
	public static String pathForCustomChallengeAudio() {
		String folderName = "ChallengeAudio";
		// The folder name goes in as the asset name, so only customAssets is created here, not
		// ChallengeAudio itself.
		return pathForCustomAsset(folderName);
	}
	
	public static String pathForVideo(String videoName) {
		return pathFromRoot("dataAchieve/video", videoName);
	}
	
	public static String pathForAudioAsset(String assetName) {
		return pathFromRoot("dataAchieve/audio", assetName);
	}
	
	public static String pathFor3dAsset(String assetName) {
		return pathFromRoot("dataAchieve/3dAssets", assetName);
	}
	
	public static String pathForImage(String assetName) {
		return pathFromRoot("dataAchieve/image", assetName);
	}
	
	public static String temporaryEmailImagePath(){
		return pathFromRoot("dataAchieve", "emailImage.jpg");
	}
}
