/*
 * Parses a text definition of named images, tables and sounds and emits one indexed archive file
 * plus separate sound files. Tokens walks the text, and main dispatches on the leading keyword of
 * each record: images become stripped transparent PNGs from blankPng, tables become nested
 * count-prefixed bytes through encodeTable, and sounds become silent WAV or MIDI bytes. Nothing is
 * written to the output directory until the whole definition has parsed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step (not part of the MIDlet): reads the archive definition (zz.txt) and writes the
 * placeholder resource archive zz.dat, read by unnamed.ImageArchive, and the silent sounds into
 * the classes directory.
 *
 * Usage: java MakeArchive.java DEFINITION OUTPUT_DIR
 */
public class MakeArchive {
	private static final int TYPE_PNG = 0;
	private static final int TYPE_RAW = 3;

	public static void main(String[] args) throws IOException {
		// entries and types share keys and insertion order, so the header loop and the payload
		// loop below visit entries identically; putting a name a second time replaces its bytes
		// but keeps its first position.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		Map<String, Integer> types = new LinkedHashMap<>();
		Map<String, byte[]> sounds = new LinkedHashMap<>();
		Map<String, List<Object>> tables = new LinkedHashMap<>();
		Tokens in = new Tokens(new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8"));
		while (in.more()) {
			String kind = in.word();
			String name = in.word();
			if (kind.equals("image")) {
				String[] size = in.word().split("x");
				int pad = 0;
				if (in.peek("pad")) {
					in.word();
					pad = Integer.parseInt(in.word());
				}
				byte[] png = blankPng(Integer.parseInt(size[0]), Integer.parseInt(size[1]), pad);
				// Drops the first 18 bytes (8 signature bytes, the IHDR length and type fields and
				// the top two bytes of the width) and the last 12, which are exactly the empty
				// IEND chunk that chunk writes.
				entries.put(name, java.util.Arrays.copyOfRange(png, 18, png.length - 12));
				types.put(name, TYPE_PNG);
			} else if (kind.equals("table")) {
				List<Object> table;
				if (in.peek("like")) {
					in.word();
					// like reuses the list of a table defined earlier in the text; an unknown name
					// gives null, which fails in encodeTable.
					table = tables.get(in.word());
				} else {
					table = in.list();
				}
				tables.put(name, table);
				entries.put("_" + name + "#", encodeTable(name, table));
				types.put("_" + name + "#", TYPE_RAW);
			} else if (kind.equals("sound")) {
				// Sounds stay out of the archive: a name ending in .wav gets a silent WAV, any
				// other name the silent MIDI bytes.
				sounds.put(name, name.endsWith(".wav") ? silentWav() : silentMidi());
			} else {
				throw new IOException("unknown kind " + kind);
			}
		}
		File out = new File(args[1]);
		out.mkdirs();
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(archive);
		// Header: a leading zero int, the entry count, then per entry its payload length, its name
		// in writeUTF form and its type; payloads follow back to back in header order, so each
		// offset is the header size plus the lengths before it.
		data.writeInt(0);
		data.writeInt(entries.size());
		for (String name : entries.keySet()) {
			data.writeInt(entries.get(name).length);
			data.writeUTF(name);
			data.writeInt(types.get(name));
		}
		for (byte[] bytes : entries.values()) {
			data.write(bytes);
		}
		Files.write(new File(out, "zz.dat").toPath(), archive.toByteArray());
		for (String name : sounds.keySet()) {
			Files.write(new File(out, name).toPath(), sounds.get(name));
		}
	}

	/**
	 * A fully transparent RGBA image; pad adds a text chunk until the file is that long.
	 */
	static byte[] blankPng(int width, int height, int pad) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			// Each scanline is one zero filter byte plus four zero bytes per pixel; a 3x2 image
			// gives 2 rows of 13 bytes, 26 in all.
			raw.write(new byte[1 + width * 4]);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(width);
		ihdr.writeInt(height);
		ihdr.write(new byte[] { 8, 6, 0, 0, 0 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
		chunk(png, "IHDR", header.toByteArray());
		// Predicts the unpadded file size: signature and IHDR written so far, plus 12 bytes of
		// IDAT framing around the packed data, plus the 12-byte IEND.
		int size = png.size() + 12 + packed.size() + 12;
		if (size < pad) {
			// The tEXt chunk costs 12 bytes of framing plus the 8-byte keyword and separator,
			// hence pad minus size minus 20 filler bytes; with size 80 and pad 200 that is 100
			// bytes and the file ends at exactly 200, while a gap under 20 still adds the 20-byte
			// chunk.
			chunk(png, "tEXt", ("Comment\0" + "x".repeat(Math.max(0, pad - size - 20))).getBytes("ISO-8859-1"));
		}
		chunk(png, "IDAT", packed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	/**
	 * Writes one PNG chunk: big-endian body length, type, body, then a CRC-32 taken over type and
	 * body only.
	 */
	static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(body);
		out.writeInt(body.length);
		out.write(type.getBytes("ISO-8859-1"));
		out.write(body);
		out.writeInt((int) crc.getValue());
	}

	/**
	 * Four nested lists, each led by a count byte, with big-endian 16-bit leaves.
	 */
	static byte[] encodeTable(String name, List<Object> table) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		encode(name, table, 1, new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	static void encode(String name, List<Object> list, int depth, DataOutputStream out) throws IOException {
		// Each count goes out as a single byte, limited to 127, the largest positive signed byte.
		if (list.size() > 127) {
			throw new IOException(name + ": a list holds more than 127 entries");
		}
		out.writeByte(list.size());
		for (Object item : list) {
			// Depths one to three accept only lists and depth four only Integers, so every leaf
			// sits exactly four levels down; [[[[1,2]]]] encodes as 01 01 01 02 00 01 00 02, and
			// writeShort keeps only the low 16 bits.
			if (depth < 4 && item instanceof List) {
				encode(name, (List<Object>) item, depth + 1, out);
			} else if (depth == 4 && item instanceof Integer) {
				out.writeShort((Integer) item);
			} else {
				throw new IOException(name + ": tables nest exactly four lists deep");
			}
		}
	}

	static byte[] silentWav() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] samples = new byte[800];
		// 8-bit WAV samples are unsigned, so 128 is the midpoint; 800 samples at 8000 per second
		// last 0.1 s.
		java.util.Arrays.fill(samples, (byte) 128);
		bytes.write("RIFF".getBytes());
		writeLittle(bytes, 36 + samples.length, 4);
		bytes.write("WAVEfmt ".getBytes());
		writeLittle(bytes, 16, 4);
		writeLittle(bytes, 1, 2);
		writeLittle(bytes, 1, 2);
		writeLittle(bytes, 8000, 4);
		writeLittle(bytes, 8000, 4);
		writeLittle(bytes, 1, 2);
		writeLittle(bytes, 8, 2);
		bytes.write("data".getBytes());
		writeLittle(bytes, samples.length, 4);
		bytes.write(samples);
		return bytes.toByteArray();
	}

	/**
	 * out.write keeps only the low 8 bits, so shifting by 8 per step emits little-endian bytes;
	 * 8000 with count 4 gives 40 1F 00 00 in hex.
	 */
	static void writeLittle(ByteArrayOutputStream out, int value, int count) {
		for (int i = 0; i < count; i++) {
			out.write(value >> (8 * i));
		}
	}

	static byte[] silentMidi() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, -1, 47, 0 };
	}

	/**
	 * Words, quoted names and bracketed lists; '#' starts a comment, "v*n" repeats an item n times.
	 */
	static final class Tokens {
		private final String text;
		private int pos;

		Tokens(String text) {
			this.text = text;
		}

		private void skip() {
			while (pos < text.length()) {
				char c = text.charAt(pos);
				if (c == '#') {
					while (pos < text.length() && text.charAt(pos) != '\n') {
						pos++;
					}
				} else if (Character.isWhitespace(c) || c == ',') {
					pos++;
				} else {
					return;
				}
			}
		}

		boolean more() {
			skip();
			return pos < text.length();
		}

		boolean peek(String word) {
			skip();
			return text.startsWith(word, pos);
		}

		String word() {
			skip();
			if (text.charAt(pos) == '"') {
				int end = text.indexOf('"', pos + 1);
				String word = text.substring(pos + 1, end);
				pos = end + 1;
				return word;
			}
			int start = pos;
			// Bare words stop at whitespace or any of [ ] * , without consuming it, so 5*3 yields
			// 5 and leaves *3 for list.
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "[]*,".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			return text.substring(start, pos);
		}

		List<Object> list() throws IOException {
			skip();
			if (text.charAt(pos) != '[') {
				throw new IOException("'[' expected at " + pos);
			}
			pos++;
			List<Object> items = new ArrayList<>();
			while (!peek("]")) {
				// A repeated nested list is added n times as the same object; [0*3, [1]*2] becomes
				// 0, 0, 0, L, L with one shared L.
				Object item = peek("[") ? list() : Integer.valueOf(Integer.parseInt(word()));
				int times = 1;
				if (peek("*")) {
					pos++;
					times = Integer.parseInt(word());
				}
				for (int i = 0; i < times; i++) {
					items.add(item);
				}
			}
			pos++;
			return items;
		}
	}
}
