/*
 * Mutable holder for two strings, each null until assigned.
 */
package bitstream;

public final class TextPair {
    public String first;
    public String second;
}
