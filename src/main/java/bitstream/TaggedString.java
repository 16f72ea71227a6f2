/*
 * Mutable holder pairing a text string with a boolean flag.
 */
package bitstream;

public final class TaggedString {
    public String text;
    public boolean flag;

    public TaggedString(String text, boolean flag) {
        this.text = text;
        this.flag = flag;
    }
}
