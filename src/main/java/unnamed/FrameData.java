/*
 * Parses a binary table of frames and sequences from a stream into public parallel arrays, indexed
 * by frame or by sequence. Each field is stored as a whole column: all frameX values, then all
 * frameY values, and so on. The order of the read loops must therefore match the stream layout
 * exactly. A header byte decides whether every 16-bit value is byte-swapped after reading. When
 * sequences are present they add per-sequence columns, and then, for each sequence, part lists
 * whose length comes from frameCount.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameData {

    public short[] frameX;
    public short[] frameY;
    public short[] frameW;
    public short[] frameH;
    public short[] srcX;
    public short[] srcY;
    public short[] srcW;
    public short[] srcH;
    public short[] anchorX;
    public short[] anchorY;
    public short[] seqFrame;
    public short[] seqDelay;
    public short[] seqOffX;
    public short[] seqOffY;
    public byte[] frameCount;
    public byte[] seqFlags;
    public short[][] partIds;
    public byte[][] partX;
    public byte[][] partY;
    public byte[][] partFlags;
    private short count;
    public byte sequenceCount;

    public FrameData(DataInputStream stream) throws IOException {
        // The first three header bytes are skipped.
        stream.readByte();
        stream.readByte();
        stream.readByte();
        int swapRequired = 0;
        // A zero in the fourth byte means the 16-bit values are stored in the opposite byte order;
        // they are swapped once their columns have been read.
        if (stream.readByte() == 0) {
            swapRequired = 1;
        }
        // count is read as a signed byte, so masking turns a stored 200 (read as -56) back into
        // 200, giving 0 to 255 frames.
        count = (short) stream.readByte();
        // sequenceCount stays signed, so the sequence section is read only for values 1 to 127;
        // zero, or a byte of 128 or more, leaves every sequence array null.
        sequenceCount = stream.readByte();
        if (count < 0) {
            count &= 255;
        }
        frameX = new short[count];
        frameY = new short[count];
        frameW = new short[count];
        frameH = new short[count];
        srcX = new short[count];
        srcY = new short[count];
        srcW = new short[count];
        srcH = new short[count];
        anchorX = new short[count];
        anchorY = new short[count];
        for (int i = 0; i < count; i++) {
            frameX[i] = stream.readShort();
        }
        for (int i = 0; i < count; i++) {
            frameY[i] = stream.readShort();
        }
        for (int i = 0; i < count; i++) {
            frameW[i] = stream.readShort();
        }
        for (int i = 0; i < count; i++) {
            frameH[i] = stream.readShort();
        }
        for (int i = 0; i < count; i++) {
            srcX[i] = stream.readShort();
        }
        for (int i = 0; i < count; i++) {
            srcY[i] = stream.readShort();
        }
        for (int i = 0; i < count; i++) {
            srcW[i] = stream.readShort();
        }
        for (int i = 0; i < count; i++) {
            srcH[i] = stream.readShort();
        }
        for (int i = 0; i < count; i++) {
            anchorX[i] = stream.readShort();
        }
        for (int i = 0; i < count; i++) {
            anchorY[i] = stream.readShort();
        }
        // The swap only rearranges values already read, so it does not change how many bytes are
        // consumed.
        if (swapRequired != 0) {
            for (int i = 0; i < count; i++) {
                frameX[i] = DataUtils.swap16(frameX[i]);
                frameY[i] = DataUtils.swap16(frameY[i]);
                frameW[i] = DataUtils.swap16(frameW[i]);
                frameH[i] = DataUtils.swap16(frameH[i]);
                srcX[i] = DataUtils.swap16(srcX[i]);
                srcY[i] = DataUtils.swap16(srcY[i]);
                srcW[i] = DataUtils.swap16(srcW[i]);
                srcH[i] = DataUtils.swap16(srcH[i]);
                anchorX[i] = DataUtils.swap16(anchorX[i]);
                anchorY[i] = DataUtils.swap16(anchorY[i]);
            }
        }
        if (sequenceCount > 0) {
            seqFrame = new short[sequenceCount];
            seqDelay = new short[sequenceCount];
            seqOffX = new short[sequenceCount];
            seqOffY = new short[sequenceCount];
            frameCount = new byte[sequenceCount];
            seqFlags = new byte[sequenceCount];
            for (int i = 0; i < sequenceCount; i++) {
                seqFrame[i] = stream.readShort();
            }
            for (int i = 0; i < sequenceCount; i++) {
                seqDelay[i] = stream.readShort();
            }
            for (int i = 0; i < sequenceCount; i++) {
                seqOffX[i] = stream.readShort();
            }
            for (int i = 0; i < sequenceCount; i++) {
                seqOffY[i] = stream.readShort();
            }
            for (int i = 0; i < sequenceCount; i++) {
                frameCount[i] = stream.readByte();
            }
            for (int i = 0; i < sequenceCount; i++) {
                seqFlags[i] = stream.readByte();
            }
            // Only the four short columns are swapped; frameCount and seqFlags are single bytes.
            if (swapRequired != 0) {
                for (int i = 0; i < sequenceCount; i++) {
                    seqFrame[i] = DataUtils.swap16(seqFrame[i]);
                    seqDelay[i] = DataUtils.swap16(seqDelay[i]);
                    seqOffX[i] = DataUtils.swap16(seqOffX[i]);
                    seqOffY[i] = DataUtils.swap16(seqOffY[i]);
                }
            }
            partIds = new short[sequenceCount][];
            partX = new byte[sequenceCount][];
            partY = new byte[sequenceCount][];
            partFlags = new byte[sequenceCount][];
            for (int i = 0; i < sequenceCount; i++) {
                // Each sequence has frameCount[i] parts, again stored column by column within that
                // sequence.
                byte partCount = frameCount[i];
                partIds[i] = new short[partCount];
                partX[i] = new byte[partCount];
                partY[i] = new byte[partCount];
                partFlags[i] = new byte[partCount];
                for (int j = 0; j < partCount; j++) {
                    // Part ids are read unsigned, from 0 to 255, while partX, partY and partFlags
                    // keep their signed byte values from -128 to 127.
                    partIds[i][j] = (short) (stream.readByte() & 255);
                }
                for (int j = 0; j < partCount; j++) {
                    partX[i][j] = stream.readByte();
                }
                for (int j = 0; j < partCount; j++) {
                    partY[i][j] = stream.readByte();
                }
                for (int j = 0; j < partCount; j++) {
                    partFlags[i][j] = stream.readByte();
                }
            }
        }
    }
}
