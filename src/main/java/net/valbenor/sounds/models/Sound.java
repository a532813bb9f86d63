/*
 * Holds a sound's display name, its file path and a fixed flag. Renaming also rewrites the path,
 * and the Uri, extension and MIME type are all derived from that path. Sounds sort by name without
 * regard to case.
 */
package net.valbenor.sounds.models;

import android.net.Uri;

import net.valbenor.sounds.R;

public class Sound implements Comparable<Sound> {

    private static final int FAV_SOUND_ID = R.id.normalsoundimage;
    private static final int NORMAL_SOUND_IMAGE = R.drawable.speaker;
    private String soundName;
    private String path;
    private boolean fixedSound;

    public Sound(String name, String path) {
        this.soundName = name;
        this.path = path;
        this.fixedSound = false;
    }

    public Sound(String name, String path, boolean fixedSound) {
        this.soundName = name;
        this.path = path;
        this.fixedSound = fixedSound;
    }

    public Sound() {
        this("", "");
        this.fixedSound = false;
    }


    public String getSoundName() {
        return this.soundName;
    }

    public boolean getFixedSound() {
        return this.fixedSound;
    }

    /**
     * Only the last path segment is replaced, and the extension is kept. For example,
     * "/d/old.mp3" renamed to "new" becomes "/d/new.mp3".
     */
    public void setSoundName(String newName) {
        this.soundName = newName;
        // A path without a directory part is kept as it is
        String newPath = !this.path.contains("/") ? this.path : this.path.substring(0, this.path.lastIndexOf("/") + 1) + newName + this.getExtension();
        this.setPath(newPath);
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String newPath) {
        this.path = newPath;
    }

    public static int getNormalSoundImage() {
        return NORMAL_SOUND_IMAGE;
    }

    public Uri getUri() {
        return Uri.parse("file://" + this.path);
    }

    public Uri getSpecialUri() {
        // Unlike getUri, this escapes spaces, "?" and "!" as %20, %3F and %21 before parsing. The
        // "?" is escaped because replaceAll takes a regex.
        return Uri.parse("file://" + this.path.replaceAll(" ","%20").replaceAll("\\?","%3F").replaceAll("!","%21"));
    }

    public static int getFavsoundId() {
        return FAV_SOUND_ID;
    }

    @Override
    public int compareTo(Sound another) {
        // Ignores case, so "apple" sorts before "Banana". A null name on either side throws.
        return this.getSoundName().compareToIgnoreCase(another.getSoundName());
    }

    public String getExtension() {
        String result = "";
        // Takes everything from the last "." in the whole path, so "/d/x.mp3" gives ".mp3" and a
        // path with no dot gives "".
        if(path.contains(".")) {
            result = path.substring(path.lastIndexOf('.'), path.length());
        }
        return result;
    }

    public String getMimeString() {
        String result = "audio/*";
        final String extension = getExtension();
        if(extension.equals(".mp3"))
        {
            result = "audio/mpeg";
        } else if(extension.equals(".m4a"))
        {
            result = "audio/*";
        } else
        {
            result = "audio/*";
        }
        return result;
    }
}
