/*
 * Holder for one verse; loadContent fills it, and buildVerseCard splits ref at its colon.
 */
package app.guard.support;

/** A single verse with its Arabic text and Urdu translation. */
public final class Verse {
    public String ref;        // "2:255"
    public String textAr;
    public String textUr;
    public String surahUr;    // Urdu surah name for the reference line
}
