/*
 * Part of the Crop stand-in: the options type that SizeSettingsActivity names as c.a_2, when the
 * crop handles show.
 */
package com.soundcloud.android.crop;

public class c {
    public enum a_2 {
        Always
    }
}
