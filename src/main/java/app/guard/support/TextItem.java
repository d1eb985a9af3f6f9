/*
 * Holder for one text entry, filled by parseItems from JSON.
 */
package app.guard.support;

/** One titled text entry (science notes or setup steps). */
public final class TextItem {
    public String titleUr;
    public String textUr;
    public String textEn;
}
