/*
 * Stand-in for the obfuscated mapsforge MapDatabase org.mapsforge.c.b.c of the old mapsforge build
 * the app bundles. Written from the app's callers: it opens a mapsforge binary map file and reads
 * its header (the area covered, the start position and start zoom level, as the published file
 * format lays them out); b() tells whether a file is open, c() gives the header, d() the zoom
 * level to start at. The map data itself is left to the renderer, which this build does not have.
 */
package org.mapsforge.c.b;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class c {

    /** Start zoom level used when the open file names none. */
    public static final byte DEFAULT_START_ZOOM_LEVEL = 14;

    private static final String MAGIC = "mapsforge binary OSM";

    private File file;

    private org.mapsforge.c.b.a.c fileInfo;

    /** Opens the map file; false when it is missing or not a mapsforge map file. */
    public synchronized boolean a(File mapFile) {
        a();
        if (mapFile == null || !mapFile.isFile()) {
            return false;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(mapFile))) {
            fileInfo = readHeader(in);
        } catch (IOException e) {
            fileInfo = null;
        }
        if (fileInfo == null) {
            return false;
        }
        file = mapFile;
        return true;
    }

    /** Closes the open file, if any. */
    public synchronized void a() {
        file = null;
        fileInfo = null;
    }

    /** Whether a map file is open. */
    public synchronized boolean b() {
        return file != null;
    }

    /** The header of the open file, or null. */
    public synchronized org.mapsforge.c.b.a.c c() {
        return fileInfo;
    }

    /** The open file's start zoom level, or the default one. */
    public synchronized Byte d() {
        if (fileInfo != null && fileInfo.e != null) {
            return fileInfo.e;
        }
        return DEFAULT_START_ZOOM_LEVEL;
    }

    private static org.mapsforge.c.b.a.c readHeader(DataInputStream in) throws IOException {
        byte[] magic = new byte[MAGIC.length()];
        in.readFully(magic);
        if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
            return null;
        }
        // Only the magic string is checked here. Mapsforge's own reader also rejects a header
        // size, file version, file size or projection that it does not support, and this stub
        // reads past all of these without checking them.
        in.readInt(); // header size
        in.readInt(); // file version
        in.readLong(); // file size
        in.readLong(); // date of creation
        double minLatitude = in.readInt() / 1e6;
        double minLongitude = in.readInt() / 1e6;
        double maxLatitude = in.readInt() / 1e6;
        double maxLongitude = in.readInt() / 1e6;
        in.readShort(); // tile size
        skipString(in); // projection
        int flags = in.readUnsignedByte();
        a_2 startPosition = null;
        if ((flags & 0x40) != 0) {
            double latitude = in.readInt() / 1e6;
            double longitude = in.readInt() / 1e6;
            startPosition = new a_2(latitude, longitude);
        }
        Byte startZoomLevel = null;
        if ((flags & 0x20) != 0) {
            startZoomLevel = in.readByte();
        }
        BoundingBox boundingBox = new BoundingBox(minLatitude, maxLatitude, minLongitude, maxLongitude);
        return new org.mapsforge.c.b.a.c(boundingBox, startPosition, startZoomLevel);
    }

    /** Skips a string stored as a variable-byte length followed by its UTF-8 bytes. */
    private static void skipString(InputStream in) throws IOException {
        long length = 0;
        int shift = 0;
        int value;
        do {
            value = in.read();
            if (value < 0) {
                throw new IOException("truncated header");
            }
            length |= (long) (value & 0x7f) << shift;
            shift += 7;
        } while ((value & 0x80) != 0);
        while (length > 0) {
            long skipped = in.skip(length);
            if (skipped <= 0) {
                throw new IOException("truncated header");
            }
            length -= skipped;
        }
    }
}
