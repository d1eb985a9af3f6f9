/*
 * Plain holder for one titled group of verses, filled by loadContent.
 */
package app.guard.support;

import java.util.ArrayList;

/** A group of verses sharing one context title. */
public final class VerseGroup {
    public String titleUr;
    public String titleEn;
    public ArrayList<Verse> verses;
}
