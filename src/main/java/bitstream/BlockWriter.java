package bitstream;

/**
 * Mutable writer state with a 500-byte buffer; position starts at zero.
 */
public final class BlockWriter {

    public int bitCount;

    public int prevCode;

    public int currentCode;

    public int codeLength;

    public int blockSize;

    public byte[] buffer = new byte[500];

    public int position = 0;
}
