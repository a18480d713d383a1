/*
 * Reads an index of named entries from the start of a resource and later fetches single entries by
 * name. The constructor records each entry's size, byte offset, type and block number in
 * indexByName. loadEntry opens the matching resource, skips to the offset and, for types other
 * than 3, wraps the stored bytes in the header and trailer that imageHeaders holds for that type.
 * When blockSize is positive, the entries live in separate resources named by the path plus a
 * block number. Otherwise they follow the index in the same resource, which is why headerSize is
 * counted while the index is read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ImageArchive {
    private final String resourcePath;
    private int blockSize = 0;
    private int[] entrySizes = new int[0];
    private String[] entryNames = new String[0];
    private int[] entryTypes = new int[0];
    private int headerSize = 0;
    /**
     * Indexed by type * 2 for the header and type * 2 + 1 for the trailer: type 0 uses rows 0 and
     * 1, type 2 rows 4 and 5; type 3's rows are empty because loadEntry returns those entries as
     * stored.
     */
    public static final byte[][] imageHeaders = {{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0}, {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126}, {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0}, {0,
            0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0
    }, {-1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, 1
    }, {-1, -39
    }, new byte[0], new byte[0]};
    /**
     * Maps each entry name to {size, offset, type, block}; block stays -1 when blockSize is not
     * positive.
     */
    public Hashtable indexByName;

    public ImageArchive(String path) {
        this(path, null);
    }

    /**
     * The index layout is int blockSize, int count, then per entry an int size, a UTF name and an
     * int type.
     */
    public ImageArchive(String resourcePath, InputStream source) {
        indexByName = new Hashtable();
        this.resourcePath = resourcePath;
        DataInputStream dataIn = null;
        InputStream input = source;
        done: {
            try {
                try {
                    if (input == null)
                        input = getClass().getResourceAsStream(resourcePath);
                    dataIn = new DataInputStream(input);
                    blockSize = dataIn.readInt();
                    headerSize += 4;
                    int count = dataIn.readInt();
                    headerSize += 4;
                    entrySizes = null;
                    entrySizes = new int[count];
                    entryNames = null;
                    entryNames = new String[count];
                    entryTypes = null;
                    entryTypes = new int[count];
                    int offset = 0;
                    int block = -1;
                    int blockUsed = 0;
                    if (blockSize > 0)
                        block = 0;
                    for (int k = 0; k < count; k++) {
                        entrySizes[k] = dataIn.readInt();
                        headerSize += 4;
                        entryNames[k] = dataIn.readUTF();
                        // readUTF consumed a 2-byte length plus the name's UTF-8 bytes.
                        headerSize += entryNames[k].getBytes("UTF-8").length + 2;
                        entryTypes[k] = dataIn.readInt();
                        headerSize += 4;
                        // entries are split into numbered resource files once a block is full
                        if (blockSize > 0 && (blockUsed += entrySizes[k]) > blockSize) {
                            blockUsed = entrySizes[k];
                            block++;
                            offset = 0;
                        }
                        indexByName.put(entryNames[k], new int[] {
                                entrySizes[k], offset, entryTypes[k], block
                        });
                        offset += entrySizes[k];
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Entries read before the error stay in indexByName; the code after the
                    // labelled block closes the streams.
                    break done;
                }
            } catch (Throwable t) {
                if (dataIn != null)
                    try {
                        dataIn.close();
                    } catch (IOException ioexception1) {
                    }
                if (source != null)
                    try {
                        source.close();
                    } catch (IOException ioexception2) {
                    }
                throw t;
            }
            if (dataIn != null)
                try {
                    dataIn.close();
                } catch (IOException ioexception) {
                }
            if (source != null)
                try {
                    source.close();
                } catch (IOException ioexception) {
                }
            return;
        }

        // dataIn wraps a null stream when the resource is missing, and closing it would throw.
        if (input != null)
            try {
                dataIn.close();
            } catch (IOException ioexception3) {
            }
        if (source != null)
            try {
                source.close();
            } catch (IOException ioexception4) {
            }
    }

    /**
     * Returns null both for an unknown name and for a failed read, with the stack trace printed.
     */
    public final byte[] loadEntry(String name) {
        try {
            return loadEntry(name, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final byte[] loadEntry(String name, InputStream source) throws IOException {
        Object o;
        if ((o = indexByName.get(name)) == null)
            throw new IOException(name);
        int[] entry;
        int size = (entry = (int[]) o)[0];
        int offset = entry[1];
        int type = entry[2];
        int block = entry[3];
        byte[] result = null;
        InputStream input = source;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        done: {
            try {
                try {
                    if (input == null)
                        input = getClass().getResourceAsStream((new StringBuffer().append(resourcePath)).append(block >= 0 ? (new StringBuffer()).append(block).append("").toString() : "").toString());
                    // In a single resource the stored offsets count from the end of the index, so
                    // headerSize is added to reach the entry.
                    if (block < 0)
                        offset += headerSize;
                    byte[] chunk = new byte[10000];
                    // readFully keeps reading until each buffer is full, as a stream may return
                    // fewer bytes per read.
                    DataInputStream dataIn = new DataInputStream(input);
                    // Skips in 10000-byte chunks: offset 25000 reads two full chunks (skipped 0
                    // and 10000), then the remainder 25000 - 20000 = 5000 bytes.
                    for (int skipped = 0; skipped <= offset - 10000; skipped += 10000)
                        dataIn.readFully(chunk);

                    dataIn.readFully(new byte[offset - offset / 10000 * 10000]);
                    byte[] data = new byte[size];
                    dataIn.readFully(data);
                    // stored entries lack their image header and trailer, except type 3
                    if (type != 3) {
                        buffer.write(imageHeaders[type * 2]);
                        buffer.write(data);
                        buffer.write(imageHeaders[type * 2 + 1]);
                        result = buffer.toByteArray();
                    } else {
                        result = data;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After a read error result is still null, so null is returned once the
                    // streams are closed.
                    break done;
                }
            } catch (Throwable t) {
                try {
                    buffer.close();
                } catch (IOException ioexception1) {
                }
                if (input != null)
                    try {
                        input.close();
                    } catch (IOException ioexception2) {
                    }
                throw t;
            }
            try {
                buffer.close();
            } catch (IOException ioexception) {
            }
            if (input != null)
                try {
                    input.close();
                } catch (IOException ioexception) {
                }
            return result;
        }

        try {
            buffer.close();
        } catch (IOException ioexception3) {
        }
        if (input != null)
            try {
                input.close();
            } catch (IOException ioexception4) {
            }
        return result;
    }
}
