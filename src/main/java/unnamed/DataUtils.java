/*
 * Holds the game's static helpers: a byte cache of JAR resources capped by setCacheSize and
 * emptied by cleanup, RMS record reads and writes that swallow failures, timers measured against a
 * clock snapshot, and a pool of Rect objects. The snapshot in now changes only in updateTimers and
 * initialize, so time stands still between calls. initialize empties the cache and sets both the
 * timer count and the pool count to zero, so later handles reuse slots from the start.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// resources, records, timers, random numbers and a pool of rects
public final class DataUtils {

    private static Hashtable cache = new Hashtable();
    /**
     * Zero until setCacheSize, so nothing is cached before then.
     */
    private static int cacheSize;
    /**
     * Total bytes of cached resources, checked against cacheSize.
     */
    private static int cacheUsed;
    private static Random random = new Random();
    /**
     * Start time in ms of each handle; the array doubles when full.
     */
    private static long[] timers = new long[16];
    private static int timerCount;
    private static long now;
    /**
     * At most 16 released rects are kept.
     */
    private static Rect[] pool = new Rect[16];
    private static int poolCount;

    public static void initialize() {
        cleanup();
        timerCount = 0;
        poolCount = 0;
        now = System.currentTimeMillis();
    }

    public static void setCacheSize(int bytes) {
        cacheSize = bytes;
    }

    public static void seedRandom(int seed) {
        // A fixed seed gives the same sequence each run.
        random = new Random(seed);
    }

    public static int nextRandom(int n) {
        // n must be positive, otherwise Random.nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static short swap16(short v) {
        // Swaps the two bytes, for example 0x1234 becomes 0x3412.
        return (short) (((v & 255) << 8) | ((v >> 8) & 255));
    }

    // the bytes of resource /<id>, kept while the cache has room
    public static byte[] loadResource(int id) throws IOException {
        Integer key = new Integer(id);
        byte[] data = (byte[]) cache.get(key);
        if (data != null) {
            return data;
        }
        // The resource name is a slash followed by the decimal id, so id 290 loads "/290".
        InputStream in = DataUtils.class.getResourceAsStream(new StringBuffer("/").append(id).toString());
        if (in == null) {
            throw new IOException(new StringBuffer("no resource ").append(id).toString());
        }
        try {
            byte[] buf = new byte[1024];
            int n = 0;
            // Each read fills the free tail of the buffer, which doubles as soon as it is full, so
            // no read ever asks for zero bytes; 1024 bytes read grow the buffer to 2048.
            for (int r; (r = in.read(buf, n, buf.length - n)) > 0;) {
                n += r;
                if (n == buf.length) {
                    byte[] grown = new byte[n << 1];
                    System.arraycopy(buf, 0, grown, 0, n);
                    buf = grown;
                }
            }
            // The copy trims the buffer to the bytes actually read.
            data = new byte[n];
            System.arraycopy(buf, 0, data, 0, n);
        } finally {
            closeInput(in);
        }
        // Data is cached only if it fits in what is left. Nothing is ever evicted, so a resource
        // that does not fit is read again on each call.
        if (cacheUsed + data.length <= cacheSize) {
            cache.put(key, data);
            cacheUsed += data.length;
        }
        return data;
    }

    public static Image loadImage(int id, boolean keep) throws IOException {
        byte[] data = loadResource(id);
        return Image.createImage(data, 0, data.length);
    }

    public static Glyph loadGlyph(int image, int palette, int frames, boolean keep) throws IOException {
        // The frames resource is parsed by FrameData; the image resource gives the sheet.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadResource(frames)));
        try {
            return new Glyph(loadImage(image, keep), new FrameData(in));
        } finally {
            closeInput(in);
        }
    }

    public static void cleanup() {
        cache.clear();
        cacheUsed = 0;
    }

    // the record of a record store, null when absent
    public static byte[] readRecord(String store, int record) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            // A missing store or record lands in the catch and gives null.
            return rs.getRecord(record);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    public static void writeRecord(String store, int record, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // RMS ids start at 1, so empty records are added until the id exists; in a new store,
            // record 3 adds ids 1, 2 and 3.
            while (rs.getNextRecordID() <= record) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(record, data, 0, data.length);
        } catch (Exception e) {
            // the record stays as it was
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void closeInput(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeOutput(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    public static int newHandle() {
        if (timerCount == timers.length) {
            long[] grown = new long[timerCount << 1];
            System.arraycopy(timers, 0, grown, 0, timerCount);
            timers = grown;
        }
        // A new handle starts at the current snapshot, not the real time.
        timers[timerCount] = now;
        return timerCount++;
    }

    public static void updateTimers() {
        now = System.currentTimeMillis();
    }

    public static int timeSince(int handle) {
        // Measured against the last updateTimers snapshot, not against the current time.
        return (int) (now - timers[handle]);
    }

    public static void restartTimer(int handle) {
        timers[handle] = now;
    }

    // whole seconds
    public static int convertTime(int ms) {
        // Truncates, so 2999 ms gives 2.
        return ms / 1000;
    }

    public static Rect obtainRect() {
        // A pooled rect keeps its old fields; createRect sets them.
        return poolCount > 0 ? pool[--poolCount] : new Rect();
    }

    public static void releaseRect(Rect r) {
        // Once the pool is full, released rects are dropped for the garbage collector.
        if (poolCount < pool.length) {
            pool[poolCount++] = r;
        }
    }

    public static Rect createRect(int x, int y, int w, int h) {
        Rect r = obtainRect();
        r.set(x, y, w, h);
        return r;
    }
}
