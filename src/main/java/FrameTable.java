/*
 * Reads a packed table of frames from a binary stream and rebuilds any one frame on demand by
 * joining parts. The constructor reads these parts in order: a frame count, three index shorts per
 * frame, an 8-byte prefix, counted 25-byte headers, two counted lists of int-length-prefixed
 * blocks and a 12-byte suffix. The stream must follow exactly that layout. getFrame uses a frame's
 * three indexes to pick one header and one block from each list.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameTable {
    public final int frameCount;
    private final short[] indexTable;
    private final byte[][] headers;
    private final byte[][] pieceA;
    private final byte[][] pieceB;
    private final byte[] prefix;
    private final byte[] suffix;

    public FrameTable(DataInputStream stream) throws IOException {
        this.frameCount = stream.readShort();
        // Entry index*3 selects the header, index*3+1 a first-list block and index*3+2 a
        // second-list block, so 4 frames need 12 shorts.
        this.indexTable = new short[this.frameCount * 3];

        for (int i = 0; i < this.indexTable.length; ++i) {
            this.indexTable[i] = stream.readShort();
        }

        this.prefix = new byte[8];
        stream.readFully(this.prefix);
        short count = stream.readShort();
        this.headers = new byte[count][25];

        for (int i = 0; i < count; ++i) {
            stream.readFully(this.headers[i]);
        }

        count = stream.readShort();
        this.pieceA = new byte[count][];

        for (int i = 0; i < count; ++i) {
            this.pieceA[i] = new byte[stream.readInt()];
            stream.readFully(this.pieceA[i]);
        }

        count = stream.readShort();
        this.pieceB = new byte[count][];

        for (int i = 0; i < count; ++i) {
            this.pieceB[i] = new byte[stream.readInt()];
            stream.readFully(this.pieceB[i]);
        }

        this.suffix = new byte[12];
        stream.readFully(this.suffix);
    }

    // Joins the shared prefix, the three pieces indexed for this frame and the shared suffix.
    public final byte[] getFrame(int index) {
        byte[] header = this.headers[this.indexTable[index * 3]];
        byte[] dataA = this.pieceA[this.indexTable[index * 3 + 1]];
        byte[] dataB = this.pieceB[this.indexTable[index * 3 + 2]];
        // With a 25-byte header, a 100-byte first block and a 40-byte second block, a frame is
        // 8+25+100+40+12 = 185 bytes.
        byte[] result = new byte[8 + header.length + dataA.length + dataB.length + 12];
        int offset = 0;
        System.arraycopy(this.prefix, 0, result, 0, 8);
        offset += 8;
        System.arraycopy(header, 0, result, offset, header.length);
        offset += header.length;
        System.arraycopy(dataA, 0, result, offset, dataA.length);
        offset += dataA.length;
        System.arraycopy(dataB, 0, result, offset, dataB.length);
        offset += dataB.length;
        System.arraycopy(this.suffix, 0, result, offset, 12);
        return result;
    }
}
