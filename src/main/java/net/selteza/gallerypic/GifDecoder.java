package net.selteza.gallerypic;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF87a or GIF89a stream into its frames, each composed over the frame before as its
 * disposal says, at the logical screen's size. A stream that is not a GIF, or null, gives no
 * frames; a stream cut short keeps the frames read before the cut.
 */
public class GifDecoder {

	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private ArrayList<Integer> delays = new ArrayList<Integer>();
	private InputStream in;
	private int width;
	private int height;
	private int[] canvas;
	// Graphic control extension of the next image: delay in 1/100 s, disposal method and
	// transparent colour index (-1 for none).
	private int delay = 0;
	private int dispose = 0;
	private int transIndex = -1;

	public void read(InputStream is) {
		frames.clear();
		delays.clear();
		if (is == null) {
			return;
		}
		in = new BufferedInputStream(is);
		try {
			readStream();
		} catch (IOException e) {
		} catch (RuntimeException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public int getFrameCount() {
		return frames.size();
	}

	/**
	 * Milliseconds that the frame stays shown; 0 for an index with no frame.
	 */
	public int getDelay(int index) {
		return index >= 0 && index < delays.size() ? delays.get(index) : 0;
	}

	public Bitmap getFrame(int index) {
		return index >= 0 && index < frames.size() ? frames.get(index) : null;
	}

	private void readStream() throws IOException {
		byte[] header = readBytes(6);
		String id = new String(header, "US-ASCII");
		if (!id.equals("GIF87a") && !id.equals("GIF89a")) {
			return;
		}
		width = readShort();
		height = readShort();
		int packed = readByte();
		readByte(); // background colour index
		readByte(); // pixel aspect ratio
		int[] globalTable = (packed & 0x80) != 0 ? readColorTable(packed) : null;
		canvas = new int[width * height];
		while (true) {
			int code = readByte();
			if (code == 0x21) {
				if (readByte() == 0xF9) {
					readByte(); // block size, 4
					int gce = readByte();
					delay = readShort();
					int index = readByte();
					readByte(); // block terminator
					dispose = (gce >> 2) & 7;
					transIndex = (gce & 1) != 0 ? index : -1;
				} else {
					readBlocks();
				}
			} else if (code == 0x2C) {
				readImage(globalTable);
			} else {
				// 0x3B ends the stream; anything else cannot be read further.
				return;
			}
		}
	}

	private void readImage(int[] globalTable) throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = readByte();
		int[] table = (packed & 0x80) != 0 ? readColorTable(packed) : globalTable;
		if (table == null) {
			table = new int[256];
		}
		boolean interlace = (packed & 0x40) != 0;
		int minCodeSize = readByte();
		byte[] pixels = decodeLzw(readBlocks(), minCodeSize, iw * ih);

		int[] previous = dispose == 3 ? canvas.clone() : null;
		int pass = 0;
		int step = interlace ? 8 : 1;
		int row = 0;
		for (int i = 0; i < ih; i++) {
			// Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every
			// 4th from 2, then every 2nd from 1.
			while (interlace && row >= ih && pass < 3) {
				pass++;
				row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
				step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
			}
			int y = iy + row;
			row += step;
			if (y >= height) {
				continue;
			}
			for (int x = 0; x < iw && ix + x < width; x++) {
				int index = pixels[i * iw + x] & 0xFF;
				if (index != transIndex) {
					canvas[y * width + ix + x] = table[index];
				}
			}
		}
		frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
		delays.add(delay * 10);

		if (dispose == 2) {
			// Restore to background: the frame's area becomes transparent.
			for (int y = iy; y < iy + ih && y < height; y++) {
				for (int x = ix; x < ix + iw && x < width; x++) {
					canvas[y * width + x] = 0;
				}
			}
		} else if (previous != null) {
			canvas = previous;
		}
		delay = 0;
		dispose = 0;
		transIndex = -1;
	}

	/**
	 * Variable-length LZW codes, least significant bit first, into colour indexes.
	 */
	private static byte[] decodeLzw(byte[] data, int minCodeSize, int count) {
		byte[] pixels = new byte[count];
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear && i < 4096; i++) {
			suffix[i] = (byte) i;
		}
		int available = clear + 2;
		int codeSize = minCodeSize + 1;
		int oldCode = -1;
		int first = 0;
		int datum = 0;
		int bits = 0;
		int pos = 0;
		int out = 0;
		while (out < count) {
			while (bits < codeSize && pos < data.length) {
				datum |= (data[pos++] & 0xFF) << bits;
				bits += 8;
			}
			if (bits < codeSize) {
				break;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				available = clear + 2;
				codeSize = minCodeSize + 1;
				oldCode = -1;
				continue;
			}
			if (code == end || code > available) {
				break;
			}
			if (oldCode == -1) {
				if (code >= clear) {
					break;
				}
				pixels[out++] = suffix[code];
				oldCode = code;
				first = code;
				continue;
			}
			int inCode = code;
			int top = 0;
			if (code == available) {
				stack[top++] = (byte) first;
				code = oldCode;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			if (available < 4096) {
				prefix[available] = (short) oldCode;
				suffix[available] = (byte) first;
				available++;
				if (available == 1 << codeSize && codeSize < 12) {
					codeSize++;
				}
			}
			oldCode = inCode;
			while (top > 0 && out < count) {
				pixels[out++] = stack[--top];
			}
		}
		return pixels;
	}

	private int[] readColorTable(int packed) throws IOException {
		int size = 2 << (packed & 7);
		byte[] rgb = readBytes(size * 3);
		int[] table = new int[256];
		for (int i = 0; i < size; i++) {
			table[i] = 0xFF000000 | (rgb[i * 3] & 0xFF) << 16 | (rgb[i * 3 + 1] & 0xFF) << 8
					| (rgb[i * 3 + 2] & 0xFF);
		}
		return table;
	}

	private byte[] readBlocks() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int size;
		while ((size = readByte()) > 0) {
			data.write(readBytes(size));
		}
		return data.toByteArray();
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new IOException("GIF stream ends early");
		}
		return b;
	}

	private int readShort() throws IOException {
		return readByte() | readByte() << 8;
	}

	private byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[n];
		int off = 0;
		while (off < n) {
			int r = in.read(b, off, n - off);
			if (r < 0) {
				throw new IOException("GIF stream ends early");
			}
			off += r;
		}
		return b;
	}
}
