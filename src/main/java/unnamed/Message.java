/*
 * Holds a record id, a name, a list of string values and a byte payload, and converts them to and
 * from newline-separated text. The read methods walk the payload one line at a time from a readPos
 * cursor that rewind resets, so reads must follow the order in which the fields were written.
 * readBlock decodes a nested message in exactly the layout toBytes produces. joinLines builds such
 * payloads by placing a newline between byte arrays.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class Message {
    public final int recordId;
    public final String name;
    public final byte[] data;
    private final String[] values;
    private static char lineSeparator = '\n';
    private int readPos;

    public Message(int recordId, String name, byte[] data, String[] values) {
        this.recordId = recordId;
        this.name = name == null ? "" : name;
        this.data = data == null ? new byte[0] : data;
        // Null or empty values become one empty string, so getValue always has a last element to
        // fall back to.
        if (values == null || values.length == 0) {
            this.values = new String[1];
            this.values[0] = "";
        } else {
            this.values = new String[values.length];
            for (int i = 0; i < this.values.length; i++) {
                if (values[i] != null)
                    this.values[i] = values[i];
                else
                    this.values[i] = "";
            }
        }
    }

    public static final Message createBlock(String name, byte[][] lines) {
        return new Message(2, name, joinLines(lines), null);
    }

    /**
     * Returns the bytes up to the next newline and moves past it; the last line needs no newline
     * and runs to the end. Data "a\nb" yields "a", "b", then null, and "a\n" yields "a" then null.
     */
    public final byte[] readLine() {
        if (this.readPos == data.length)
            return null;
        else {
            for (int i = this.readPos; i < data.length; i++) {
                if (data[i] == lineSeparator) {
                    byte[] bs = new byte[i - this.readPos];
                    System.arraycopy(data, this.readPos, bs, 0, i - this.readPos);
                    this.readPos = i + 1;
                    return bs;
                }
            }

            byte[] bs = new byte[data.length - this.readPos];
            System.arraycopy(data, this.readPos, bs, 0, data.length - this.readPos);
            this.readPos = data.length;
            return bs;
        }
    }

    public final String readString() {
        try {
            return new String(readLine(), "UTF-8");
        } catch (Exception e) {
            return new String(readLine());
        }

    }

    public final int readInt() {
        // A line that is not a decimal number throws NumberFormatException.
        return Integer.parseInt(new String(readLine()));
    }

    /**
     * Only a line reading 1 counts as true; any other number is false.
     */
    public final boolean readBoolean() {
        if (readInt() == 1)
            return true;
        else
            return false;
    }

    public final Message readBlock() {
        int recId = readInt();
        String blockName = readString();
        String[] blockValues = new String[readInt()];
        for (int i = 0; i < blockValues.length; i++)
            blockValues[i] = readString();
        int len;
        byte[] bs = new byte[len = readInt()];
        // The payload is copied by its length rather than by line, so it may itself contain
        // newlines; the +1 steps over the separator that follows it when more lines come after.
        System.arraycopy(this.data, readPos, bs, 0, len);
        readPos += len + 1;
        return new Message(recId, blockName, bs, blockValues);
    }

    public final String getFirstValue() {
        return getValue(0);
    }

    /**
     * An out-of-range index returns the last value: with {"a", "b"}, getValue(5) and getValue(-1)
     * both give "b".
     */
    public final String getValue(int i) {
        if (i >= 0 && i < values.length)
            return values[i];
        else
            return values[values.length - 1];
    }

    public final int getValueCount() {
        return values.length;
    }

    /**
     * The array keeps its length, so getValueCount is unchanged and the last slot becomes null,
     * which getValue then returns for indexes past the end.
     */
    public final void removeFirstValue() {
        for (int i = 0; i < values.length - 1; i++)
            values[i] = values[i + 1];
        values[values.length - 1] = null;
    }

    public final void rewind() {
        readPos = 0;
    }

    public final byte[] toBytes() {
        byte[] idBytes = Integer.toString(recordId).getBytes();
        byte[] nameBytes = utf8(name);
        Object placeholder = null;
        ByteArrayOutputStream stream;
        (stream = new ByteArrayOutputStream()).write((new StringBuffer().append("").append(getValueCount())).toString().getBytes(), 0, (new StringBuffer().append("").append(getValueCount())).toString().getBytes().length);
        for (int i = 0; i < getValueCount(); i++)
            stream.write(utf8((new StringBuffer().append(lineSeparator).append(values[i])).toString()), 0, utf8((new StringBuffer().append(lineSeparator).append(values[i])).toString()).length);

        byte[] valueBytes = stream.toByteArray();
        try {
            stream.close();
        } catch (Exception e) {
        }
        byte[] dataLengthBytes = Integer.toString(data.length).getBytes();
        byte[][] blocks;
        // Joined as id, name, values, data length and data, each separated by a newline; the data
        // goes last because readBlock copies it by length.
        return joinLines(blocks = new byte[][] {
            idBytes, nameBytes, valueBytes, dataLengthBytes, data
        });
    }

    // Texts are written in UTF-8, the encoding readString reads them in.
    public static final byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    public static final byte[] encodeBoolean(boolean flag) {
        if (flag)
            return Integer.toString(1).getBytes();
        else
            return Integer.toString(0).getBytes();
    }

    /**
     * Null input returns null. The size is each line but the last plus one separator, plus the
     * last line: {"ab", "c"} gives 2 + 1 + 1 = 4 bytes, "ab\nc".
     */
    public static final byte[] joinLines(byte[][] lines) {
        if (lines == null) {
            return null;
        } else {
            int total = 0;
            int offset = 0;
            for (int idx = 0; idx < lines.length - 1; idx++)
                total += lines[idx].length + 1;

            int size;
            byte[] joined = new byte[size = total + lines[lines.length - 1].length];
            for (int j = 0; j < lines.length - 1; j++) {
                System.arraycopy(lines[j], 0, joined, offset, lines[j].length);
                offset += lines[j].length;
                joined[offset] = (byte) lineSeparator;
                offset++;
            }

            System.arraycopy(lines[lines.length - 1], 0, joined, offset, lines[lines.length - 1].length);
            return joined;
        }
    }
}
