/*
 * Places one sticker on a completion with a centre point, a scale, a rotation and an order number
 * assigned by Completion.addSticker, which getOrderedCompletionStickers sorts by.
 */
package com.melrelia.model;

import java.util.Map;

public class CompletionSticker extends SesameModelObject {

    private static final long serialVersionUID = 5253907926241314694L;
    public Sticker sticker;
    public Completion completion;
    // X of center point
    public float centerX = 0f;
    // Y of center point
    public float centerY = 0f;
    // scale
    public float scale = 1.0f;
    // rotation
    public float rotation = 0.0f;
    /**
     * Order of adding stickers
     */
    public int order;

    /**
     * Refers to its completion and sticker only through safeNumId rather than their own
     * dictionaries, and writes the transform values as boxed Floats.
     */
    public Map<String, Object> asDict() {
        Map<String,Object> result=super.asDict();
        safePut(result, "completionId", safeNumId(completion));
        safePut(result, "stickerId", safeNumId(sticker));
        safePut(result, "centerX", new Float(centerX));
        safePut(result, "centerY", new Float(centerY));
        safePut(result, "scale", new Float(scale));
        safePut(result, "rotation", new Float(rotation));
        safePut(result, "order", new Integer(order));
        return result;
    }
}
