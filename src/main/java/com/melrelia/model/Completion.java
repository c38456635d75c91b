/*
 * Records one finished challenge for a profile: its saved image paths, time, tint colour, rewarded
 * sticker and the stickers placed on it. The owning Profile is held weakly and must be set with
 * setProfile before the path getters or asDict run, since they dereference it. addSticker numbers
 * each new CompletionSticker from nextStickerOrder, and getOrderedCompletionStickers sorts by that
 * number to restore placement order. asDict emits linked objects through safeNumId and the
 * stickers as a dictionary array.
 */
package com.melrelia.model;

import com.melrelia.utility.ExternalAssetsManager;
import com.evrator.jimmersion.Color4;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;

public class Completion extends SesameModelObject {

    private static final long serialVersionUID = 1857429002332332833L;
    /**
     * Held weakly so a completion does not keep its profile alive. The path getters call get()
     * without a check, so they throw NullPointerException if setProfile was never called or the
     * profile has been collected.
     */
    public WeakReference<Profile> profileReference;
    public String imagePath, imagePathFor3D;
    public Challenge challenge;
    public Date timestamp;
    private LinkedHashSet<CompletionSticker> completionStickers;
    public Color4 color;
    public Sticker rewardedSticker;
    private int nextStickerOrder;

    public void setProfile(Profile prof) {
        profileReference = new WeakReference<Profile>(prof);
    }

    public String getFullImagePath() {
        return ExternalAssetsManager.pathForProfileAsset(profileReference.get().identity, imagePath);
    }

    public String getFullImagePathFor3D() {
        return ExternalAssetsManager.pathForProfileAsset(profileReference.get().identity, imagePathFor3D);
    }

    public void setRewardedSticker(Sticker aSticker) {
        rewardedSticker = aSticker;
    }

    public Sticker getRewardedSticker() {
        return rewardedSticker;
    }

    /**
     * Creates a transparent black Color4 on first use, so setting only some components leaves the
     * rest at 0.
     */
    public void setColorRed(Float value) {
        if (color == null) {
            color = new Color4(0, 0, 0, 0);
        }
        color.red = value;
    }

    public void setColorGreen(Float value) {
        if (color == null) {
            color = new Color4(0, 0, 0, 0);
        }
        color.green = value;
    }

    public void setColorBlue(Float value) {
        if (color == null) {
            color = new Color4(0, 0, 0, 0);
        }
        color.blue = value;
    }

    public LinkedHashSet<CompletionSticker> getCompletionStickers() {
        // When no stickers exist yet, this returns a new empty set that is not stored. Adding to
        // that set has no effect on the completion, so addSticker must be used instead.
        return completionStickers != null ? completionStickers : new LinkedHashSet<CompletionSticker>();
    }

    public void setCompletionStickers(ArrayList<CompletionSticker> stickers){
        completionStickers=new LinkedHashSet<CompletionSticker>(stickers);
    }

    public void setColorAlpha(Float value) {
        if (color == null) {
            color = new Color4(0, 0, 0, 0);
        }
        color.alpha = value;
    }

    public CompletionSticker addSticker(Sticker sticker) {
        if (completionStickers == null) {
            completionStickers = new LinkedHashSet<CompletionSticker>();
        }
        CompletionSticker sc = new CompletionSticker();
        sc.completion = this;
        sc.sticker = sticker;
        // Orders grow by one for each added sticker and are not reused. For example, adding three
        // stickers gives 0, 1 and 2, and removing 1 leaves 0 and 2.
        sc.order = nextStickerOrder++;
        completionStickers.add(sc);
        return sc;
    }

    public void removeCompletionSticker(CompletionSticker completionSticker) {
        if (completionStickers != null) {
            completionStickers.remove(completionSticker);
        }
    }


    /**
     * Sorts an array copy in ascending order, so the set itself is unchanged and the earliest
     * placed sticker comes first.
     */
    public CompletionSticker[] getOrderedCompletionStickers() {
        CompletionSticker[] result = getCompletionStickers().toArray(new CompletionSticker[0]);
        Arrays.sort(result, new Comparator<CompletionSticker>() {
            @Override
            public int compare(CompletionSticker lhs, CompletionSticker rhs) {
                return lhs.order - rhs.order;
            }
        });
        return result;
    }

    public Map<String, Object> asDict() {
        Map<String, Object> result = super.asDict();
        safePut(result, "imagePath", imagePath);
        safePut(result, "imagePathFor3D", imagePathFor3D);
        // The timestamp is stored as epoch milliseconds, or as null when it is unset.
        safePut(result, "timestamp", timestamp == null ? null : timestamp.getTime());
        Profile prof = profileReference.get();
        safePut(result, "profileId", safeNumId(prof));
        safePut(result, "challengeId", safeNumId(challenge));
        safePut(result, "completionStickers", toDictionaryArray(getCompletionStickers()));
        if (color != null) {
            safePut(result, "colorRed", new Float(color.red));
            safePut(result, "colorGreen", new Float(color.green));
            safePut(result, "colorBlue", new Float(color.blue));
            safePut(result, "colorAlpha", new Float(color.alpha));
        }
        safePut(result, "rewardedStickerId", safeNumId(rewardedSticker));
        safePut(result, "nextStickerOrder", new Integer(nextStickerOrder));
        return result;
    }

    public void removeAllCompletionStickers() {
        if (completionStickers != null) {
            completionStickers.clear();
        }
    }
}
