/*
 * Tracks a playable audio file by filename and identifier, counts its plays and records when it
 * was last played, then adds those fields to SesameModelObject's map in asDict.
 */
package com.melrelia.model;

import java.util.Date;
import java.util.Map;

public class AudioResource extends SesameModelObject {


    private static final long serialVersionUID = -4264787080758604893L;
    private String filename;
    public int playCount;
    Date lastPlayedAt = null;
    private boolean shouldPlay;

    public AudioResource(String filename, String identifier) {
        this.filename = filename;
        this.identifier = identifier;
    }

    public static AudioResource AudioResourceWithIdentifier(String identifier) {
        // For example, identifier "Star" gives the filename "Achieve_Star.ogg", which getUrl then
        // reports as "achieve_star.ogg".
        return new AudioResource(String.format("Achieve_%s.ogg", identifier), identifier);
    }

    public AudioResource() {
        // Leaves filename null, so getUrl throws NullPointerException until a filename is set.
        this(null, null);
    }

    public String getUrl() {
        return filename.toLowerCase();
    }

    public void didPlay() {
        playCount++;
        lastPlayedAt = new Date();
    }

    public Map<String, Object> asDict() {
        Map<String,Object> result=super.asDict();
        result.put("playCount", new Integer(playCount));
        safePut(result, "filename", filename);
        result.put("shouldPlay", new Boolean(shouldPlay));
        if (lastPlayedAt!=null) {
            // Stored as epoch milliseconds only after a play, so the key is absent for a resource
            // that has never played.
            safePut(result, "lastPlayedAt", new Long(lastPlayedAt.getTime()));
        }
        return result;
    }
}
