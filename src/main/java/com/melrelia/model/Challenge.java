/*
 * Holds one challenge's content and look: its text, asset paths, optional video, parent tip and a
 * numbered style that picks both tint colours and frame drawables. Each new instance gets a random
 * style from its instance initializer. That initializer runs after the color and faceColor field
 * defaults, so setStyle replaces those values during construction. Custom challenges resolve image
 * and audio paths through ExternalAssetsManager, while built-in ones use the stored paths directly
 * or with a suffix. asDict flattens the fields, the video id and each colour's components into the
 * map from SesameModelObject.
 */
package com.melrelia.model;

import com.melrelia.R;
import com.melrelia.utility.ExternalAssetsManager;
import com.evrator.jimmersion.Color4;

import java.util.Map;

public class Challenge extends SesameModelObject {
    private static final long serialVersionUID = 3294041814658593535L;
    public String name, audioPath, imagePath, text, textureName, parentTip, parentTipTitle, categoryName, textureImagePath;
    public int style;
    public boolean isCustomChallenge, superChallenge=false;
    public Video video;
    public Color4 color=new Color4(0,0,0,0);
    public Color4 faceColor=new Color4(0,0,0,0);

    {
        // Game's shared instance must already exist, since every Challenge construction calls its
        // random generator.
        applyRandomStyle();
    }
    boolean deleted=false;

    public boolean isSuperChallenge() {
        return superChallenge;
    }

    public boolean isNormalChallenge() {
        return !superChallenge;
    }

    public String getFullImagePath() {
        return isCustomChallenge ? ExternalAssetsManager.pathForCustomAsset(imagePath) : imagePath;
    }

    /**
     * style is 1-based and must be 1 to 7. Style 1 reads index 0, the pink frame, and style 7 the
     * super challenge frame; 0 or 8 throws ArrayIndexOutOfBoundsException.
     */
    public int getFrameResourceId() {
        return new int[]{
                R.drawable.gallery_frame_challenge_pink,
                R.drawable.gallery_frame_challenge_green,
                R.drawable.gallery_frame_challenge_red,
                R.drawable.gallery_frame_challenge_blue,
                R.drawable.gallery_frame_challenge_purple,
                R.drawable.gallery_frame_challenge_darkgreen,
                R.drawable.gallery_frame_superchallenge,
        }[style - 1];
    }

    /**
     * Uses the same 1 to 7 style indexing as getFrameResourceId, so the block detail art matches
     * the gallery frame colour.
     */
    public int getBlockFrameResourceId(){
        return new int[]{
                R.drawable.challenge_block_detail_pink,
                R.drawable.challenge_block_detail_green,
                R.drawable.challenge_block_detail_red,
                R.drawable.challenge_block_detail_blue,
                R.drawable.challenge_block_detail_purple,
                R.drawable.challenge_block_detail_green_dark,
                R.drawable.challenge_block_detail_gold
        }[style - 1];
    }

    public String getFullAudioPath() {
        // Built-in audio is the lowercased base name plus an extension, so audioPath "Bark" gives
        // "bark.ogg". Custom audio passes the stored path unchanged to ExternalAssetsManager.
        return isCustomChallenge ? ExternalAssetsManager.pathForCustomAsset(audioPath) : audioPath.toLowerCase() + ".ogg";
    }

    public String getFullTextureImagePath() {
        return isCustomChallenge ? getFullImagePath() : getFullImagePath();
    }

    /**
     * Only styles 1 to 7 assign color. Any other value still stores the new style number but
     * leaves color as it was.
     */
    public void setStyle(int newStyle) {
        style = newStyle;

        if (style == 1) {
            color = new Color4(1.00f, 0.00f, 0.52f, 1.00f);
            faceColor = new Color4(0.39f, 0.71f, 0.89f, 1.00f);
        } else if (style == 2) {
            color = new Color4(0.00f, 0.75f, 0.16f, 1.00f);
            faceColor = new Color4(0.78f, 0.27f, 0.59f, 1.00f);
        } else if (style == 3) {
            color = new Color4(1.00f, 0.00f, 0.08f, 1.00f);
            faceColor = new Color4(0.72f, 0.49f, 0.98f, 1.00f);
        } else if (style == 4) {
            color = new Color4(0.00f, 0.34f, 0.64f, 1.00f);
            faceColor = new Color4(0.39f, 0.71f, 0.89f, 1.00f);
        } else if (style == 5) {
            color = new Color4(0.57f, 0.12f, 0.88f, 1.00f);
            faceColor = new Color4(0.91f, 0.62f, 0.15f, 1.00f);
        } else if (style == 6) {
            color = new Color4(0.00f, 0.68f, 0.33f, 1.00f);
            faceColor = new Color4(0.97f, 0.89f, 0.17f, 1.00f);
        } else if (style == 7) {
            color = new Color4(0.70f, 0.55f, 0.09f, 1.00f);
            faceColor = color;
        }
        faceColor = new Color4(1.00f, 1.00f, 1.00f, 1.00f);
    }

    public void applyRandomStyle() {
        // nextInt(5) + 1 yields 1 to 5, so a random style is never 6 or 7; those come only from
        // explicit setStyle calls.
        setStyle(Game.getSharedInstance().getRandom().nextInt(5) + 1);
    }

    /**
     * Builds a new ParentTip on every call, so changes to the returned object are not kept on the
     * challenge.
     */
    public ParentTip parentTip() {
        ParentTip pt = new ParentTip(parentTipTitle, parentTip);
        if (isCustomChallenge) {
            pt.imageName = null;
        } else {
            // Cuts the name at the last dot, so "owl.png" becomes "owl-thumb.png". imagePath must
            // contain a dot, because otherwise lastIndexOf returns -1 and substring throws.
            pt.imageName = String.format("%s-thumb.png", imagePath.substring(0, imagePath.lastIndexOf('.')));
        }
        return pt;
    }

    /**
     * These component setters write into the current Color4 in place. The Float argument is
     * unboxed, so passing null throws NullPointerException.
     */
    public void setColorRed(Float value) {
        color.red = value;
    }

    public void setColorGreen(Float value) {
        color.green = value;
    }

    public void setColorBlue(Float value) {
        color.blue = value;
    }

    public void setColorAlpha(Float value) {
        color.alpha = value;
    }

    public void setFaceColorRed(Float value) {
        faceColor.red = value;
    }

    public void setFaceColorGreen(Float value) {
        faceColor.green = value;
    }

    public void setFaceColorBlue(Float value) {
        faceColor.blue = value;
    }

    public void setFaceColorAlpha(Float value) {
        faceColor.alpha = value;
    }

    /**
     * Both colours are written as four separate Float entries rather than as Color4 objects.
     * videoId appears only when a video is set, while the string fields are put even when they are
     * null.
     */
    public Map<String, Object> asDict() {
        Map<String,Object> result=super.asDict();
        result.put("isCustomChallenge", new Boolean(isCustomChallenge));
        result.put("superChallenge", new Boolean(superChallenge));
        result.put("name", name);
        result.put("audioPath", audioPath);
        result.put("imagePath", imagePath);
        result.put("text", text);
        result.put("style", new Integer(style));
        if (video!=null) {
            result.put("videoId", video.getNumId());
        }
        if (color!=null) {
            result.put("colorRed", new Float(color.red));
            result.put("colorGreen", new Float(color.green));
            result.put("colorBlue", new Float(color.blue));
            result.put("colorAlpha", new Float(color.alpha));
        }
        if (faceColor!=null) {
            result.put("faceColorRed", new Float(faceColor.red));
            result.put("faceColorGreen", new Float(faceColor.green));
            result.put("faceColorBlue", new Float(faceColor.blue));
            result.put("faceColorAlpha", new Float(faceColor.alpha));
        }
        result.put("parentTip", parentTip);
        result.put("parentTipTitle", parentTipTitle);
        result.put("categoryName", categoryName);
        result.put("textureName", textureName);
        result.put("deleted", new Boolean(deleted));
        return result;
    }
}
