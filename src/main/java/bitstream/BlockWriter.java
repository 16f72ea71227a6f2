package bitstream;

/**
 * A signal read: up to 500 samples in buffer and the transfer status. Or a check result: its
 * type (0 pass, 1 fail, 2 weak point), the failing axis (0 X) and direction (0 send) and the
 * first and last failing channel, from 0.
 */
public final class BlockWriter {

    public int resultType;

    public int firstChannel;

    public int lastChannel;

    public int direction;

    public int axis;

    public byte[] buffer = new byte[500];

    public int status = 0;
}
