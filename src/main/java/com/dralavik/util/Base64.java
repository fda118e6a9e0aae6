/*
 * Converts bytes to base-64 text and back, either as whole arrays or bit by bit as data arrives.
 * The static encode and decode methods handle a complete array in one pass. Encoder and Decoder
 * implement Cipher and keep an unfinished group in their state and prev fields between update
 * calls, so input can come in chunks of any size, with doFinal ending the sequence. InputStream
 * and OutputStream wrap another stream and send every byte through one Cipher instance, so a
 * cipher serves one stream and its calls must come in order with doFinal last. Both directions
 * share the ENCODE alphabet, its reverse DECODE table and the PAD character.
 */
package com.dralavik.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Zero-dependencies base-64 encoding and decoding utility.
 * Provides itself some filter stream streams implementations and can also be used
 * in combination with any other filter stream using Encoder and Decoder chipers
 */
public final class Base64 {

	/**
	 * Contract shared by Encoder and Decoder: update converts a chunk and carries any unfinished
	 * group forward, doFinal also flushes the rest, and the size methods give buffer lengths; each
	 * conversion writes from outOffset and returns the number of bytes written.
	 */
	public static interface Cipher {
		public int doFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset);
		public int update(byte[] in, int inOffset, int inLen, byte[] out, int outOffset);
		public int getOutputSize(int inLen);
		public int getInputSize(int outLen);
	}

	/**
	 * state counts the input bytes (0 to 2) of the current three-byte group already consumed, and
	 * prev holds the last of them so its remaining bits can join the next byte.
	 */
	public static final class Encoder implements Cipher {

		public int doFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {

			// After update, one leftover byte gives its low 2 bits as a char plus two pads, and
			// two leftover bytes give prev's low 4 bits plus one pad; e.g. "Ma" ends in state 2
			// with prev 0x61, giving ENCODE[1<<2]='E' and '=', so the result is "TWE=".
			int end = outOffset + update(in, inOffset, inLen, out, outOffset);

			switch (state) {
				case 0:
					break;
				case 1:
					out[end++] = ENCODE[(prev & 0x03) << 4];
					out[end++] = PAD;
					out[end++] = PAD;
					break;
				case 2:
					out[end++] = ENCODE[(prev & 0x0F) << 2];
					out[end++] = PAD;
					break;
				default:
					throw new IllegalStateException();
			}

			return end-outOffset;
		}

		public int update(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {

			int offset;
			int end = outOffset;

			// Completes a group left open by an earlier call, stopping when state returns to 0 or
			// input runs out, so the whole-group loop below always starts on a group boundary.
			for (offset = inOffset; (offset < inOffset+inLen) && (state != 0); offset++) {
				byte curr = prev;
				prev = in[offset];
				switch (state) {
					case 1: {
						out[end++] = ENCODE[((curr & 0x03) << 4) | ((prev >>> 4) & 0x0F)];
						state = 2;
						break;
					}
					case 2: {
						out[end++] = ENCODE[((curr & 0x0F) << 2) | ((prev >>> 6) & 0x03)];
						out[end++] = ENCODE[prev & 0x3F];
						state = 0;
						break;
					}
					default: {
						throw new IllegalStateException();
					}
				}
			}

			// Handles whole groups while at least three bytes remain. The masks remove sign bits
			// that byte-to-int promotion spreads into shifts; e.g. b0 = (byte)0xFF gives (-1 >>>
			// 2) & 0x3F = 63.
			for (; offset < inOffset+inLen-2; ) {
				byte b0 = in[offset++];
				byte b1 = in[offset++];
				byte b2 = in[offset++];
				out[end++] = ENCODE[(b0 >>> 2) & 0x3F];
				out[end++] = ENCODE[((b0 & 0x03) << 4) | ((b1 >>> 4) & 0x0F)];
				out[end++] = ENCODE[((b1 & 0x0F) << 2) | ((b2 >>> 6) & 0x03)];
				out[end++] = ENCODE[b2 & 0x3F];
			}

			// The 0 to 2 bytes left open a new group: the first emits its high 6 bits, and the
			// rest wait in prev and state for the next update or doFinal.
			for (; offset < inOffset+inLen; offset++) {
				byte curr = prev;
				prev = in[offset];
				switch (state) {
					case 0: {
						out[end++] = ENCODE[(prev >>> 2) & 0x3F];
						state = 1;
						break;
					}
					case 1: {
						out[end++] = ENCODE[((curr & 0x03) << 4) | ((prev >>> 4) & 0x0F)];
						state = 2;
						break;
					}
					case 2: {
						out[end++] = ENCODE[((curr & 0x0F) << 2) | ((prev >>> 6) & 0x03)];
						out[end++] = ENCODE[prev & 0x3F];
						state = 0;
						break;
					}
					default: {
						throw new IllegalStateException();
					}
				}
			}

			return end-outOffset;
		}

		public int getOutputSize(int inLen) {
			// Whole groups plus one spare group: with carried state, update emits at most
			// 4*(inLen/3)+3 chars, and doFinal on empty input writes at most 3; e.g. inLen 7 gives
			// 12.
			return 4+(((inLen / 3) * 4));
		}

		public int getInputSize(int outLen) {
			// e.g. outLen 8 gives 6 input bytes, exactly two groups.
			return (outLen * 3) / 4;
		}

		private byte state=0;
		private byte prev=0;
	}

	/**
	 * state counts the sextets (0 to 3) of the current four-char group read so far, and prev holds
	 * the last one; every sextet after the first in a group completes one output byte.
	 */
	public static final class Decoder implements Cipher {

		/**
		 * A single leftover sextet holds only 6 bits, too few for a byte, so there is nothing
		 * extra to flush.
		 */
		public int doFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
			return update(in, inOffset, inLen, out, outOffset);
		}

		public int update(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {

			int offset;
			int end = outOffset;

			// Skip trailing pads
			for (; inLen>0 && in[inOffset+inLen-1] == PAD; inLen--);

			// Completes a group opened by an earlier call. For "TWE", T=19 and W=22 give
			// (19<<2)|((22>>>4)&3) = 77, 'M'; then E=4 gives (22<<4)|((4>>>2)&0x0F) = 353, which
			// the byte cast cuts to 0x61, 'a'.
			for (offset = inOffset; (offset < inOffset+inLen) && (state != 0); ) {
				byte curr = prev;
				prev = DECODE[in[offset++]];
				switch (state) {
					case 1: {
						out[end++] = (byte) ((curr << 2) | ((prev >>> 4) & 0x03));
						state = 2;
						break;
					}
					case 2: {
						out[end++] = (byte) ((curr << 4) | ((prev >>> 2) & 0x0F));
						state = 3;
						break;
					}
					case 3: {
						out[end++] = (byte) ((curr << 6) | (prev & 0x3F));
						state = 0;
						break;
					}
					default: {
						throw new IllegalStateException();
					}
				}
			}

			// Whole four-char groups while at least four chars remain, three bytes each; reached
			// only once state is 0.
			for (; offset<inOffset+inLen-3; ) {
				byte b0 = DECODE[in[offset++]];
				byte b1 = DECODE[in[offset++]];
				byte b2 = DECODE[in[offset++]];
				byte b3 = DECODE[in[offset++]];
				out[end++] = (byte) ((b0 << 2) | ((b1 >>> 4) & 0x03));
				out[end++] = (byte) ((b1 << 4) | ((b2 >>> 2) & 0x0F));
				out[end++] = (byte) ((b2 << 6) | (b3 & 0x3F));
			}

			// In the tail, the first sextet of a group produces nothing and is only kept in prev.
			for (; offset<inOffset+inLen; ) {
				byte curr = prev;
				prev = DECODE[in[offset++]];
				switch (state) {
					case 0: {
						state = 1;
						break;
					}
					case 1: {
						out[end++] = (byte) ((curr << 2) | ((prev >>> 4) & 0x03));
						state = 2;
						break;
					}
					case 2: {
						out[end++] = (byte) ((curr << 4) | ((prev >>> 2) & 0x0F));
						state = 3;
						break;
					}
					case 3: {
						out[end++] = (byte) ((curr << 6) | (prev & 0x3F));
						state = 0;
						break;
					}
					default: {
						throw new IllegalStateException();
					}
				}
			}

			return end-outOffset;
		}

		public int getOutputSize(int inLen) {
			// e.g. inLen 1 gives 2 and inLen 4 gives 4; the +2 leaves room for bytes completed by
			// sextets carried from an earlier call.
			return ((inLen+2) * 3) / 4;
		}

		public int getInputSize(int outLen) {
			// e.g. outLen 3 gives 4 chars.
			return (outLen * 4) / 3;
		}

		private int state=0;
		private byte prev=0;
	}

	/**
	 * Output rounds up to whole four-char groups: 5 bytes give ((5+2)/3)*4 = 8, meaning one full
	 * group, three chars for the last two bytes, then one pad.
	 */
	public static byte[] encode(byte[] b) {

		byte[] dest = new byte[((b.length+2)/3)*4];

		int source = 0;
		int dst = 0;

		// The bound b.length-2 is negative for lengths 0 and 1, so the loop is then skipped.
		for (; source<b.length-2; ) {
			byte b0 = b[source++];
			byte b1 = b[source++];
			byte b2 = b[source++];
			dest[dst++] = ENCODE[(b0 >>> 2) & 0x3F];
			dest[dst++] = ENCODE[((b0 & 0x03) << 4) | ((b1 >>> 4) & 0x0F)];
			dest[dst++] = ENCODE[((b1 & 0x0F) << 2) | ((b2 >>> 6) & 0x03)];
			dest[dst++] = ENCODE[b2 & 0x3F];
		}

		// One or two bytes remain: emit the chars their bits reach, taking the missing low bits as
		// zero.
		if (source < b.length) {
			byte b0 = b[source++];
			dest[dst++] = ENCODE[(b0 >>> 2) & 0x3F];
			if (source < b.length) {
				byte b1 = b[source];
				dest[dst++] = ENCODE[((b0 & 0x03) << 4) | ((b1 >>> 4) & 0x0F)];
				dest[dst++] = ENCODE[((b1 & 0x0F) << 2)];
			}
			else {
				dest[dst++] = ENCODE[(b0 & 0x03) << 4];
			}
		}

		while (dst<dest.length) {
			dest[dst++] = PAD;
		}

		return dest;
	}

	/**
	 * Each char is cast to byte, so only its low 8 bits are encoded; the layout matches the byte
	 * version.
	 */
	public static char[] encode(char[] b) {

		char[] dest = new char[((b.length+2)/3)*4];

		int source=0;
		int dst=0;

		for (; source<b.length-2; ) {
			byte b0 = (byte) b[source++];
			byte b1 = (byte) b[source++];
			byte b2 = (byte) b[source++];
			dest[dst++] = (char) ENCODE[(b0 >>> 2) & 0x3F];
			dest[dst++] = (char) ENCODE[((b0 & 0x03) << 4) | ((b1 >>> 4) & 0x0F)];
			dest[dst++] = (char) ENCODE[((b1 & 0x0F) << 2) | ((b2 >>> 6) & 0x03)];
			dest[dst++] = (char) ENCODE[b2 & 0x3F];
		}

		if (source < b.length) {
			byte b0 = (byte) b[source++];
			dest[dst++] = (char) ENCODE[(b0 >>> 2) & 0x3F];
			if (source < b.length) {
				byte b1 = (byte) b[source];
				dest[dst++] = (char) ENCODE[((b0 & 0x03) << 4) | ((b1 >>> 4) & 0x0F)];
				dest[dst++] = (char) ENCODE[((b1 & 0x0F) << 2)];
			}
			else {
				dest[dst++] = (char) ENCODE[(b0 & 0x03) << 4];
			}
		}

		while (dst<dest.length) {
			dest[dst++] = PAD;
		}

		return dest;
	}

	/**
	 * Sextet value 0 to 63 indexes its symbol.
	 */
	private static final byte[] ENCODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	private static final byte PAD = '=';

	/**
	 * Returns null for null. Trailing pads are cut first, and the output holds 3 bytes per 4
	 * chars: "TWE=" leaves 3 chars and a 2-byte array.
	 */
	public static byte[] decode(byte[] b) {
		if (b == null) return null;

		int pad = b.length;

		while (pad > 0 && b[pad-1] == PAD) {
			pad--;
		}

		byte[] dest = new byte[(pad*3)/4];

		int offset = 0;
		int dst = 0;

		for (; offset<pad-3; ) {
			byte b0 = DECODE[b[offset++]];
			byte b1 = DECODE[b[offset++]];
			byte b2 = DECODE[b[offset++]];
			byte b3 = DECODE[b[offset++]];
			dest[dst++] = (byte) ((b0 << 2) | ((b1 >>> 4) & 0x03));
			dest[dst++] = (byte) ((b1 << 4) | ((b2 >>> 2) & 0x0F));
			dest[dst++] = (byte) ((b2 << 6) | (b3 & 0x3F));
		}
		// Two leftover chars give one byte and a third gives a second byte; a single lone char is
		// dropped, matching (pad*3)/4, e.g. 5 chars give 3 bytes.
		if (offset < pad-1) {
			byte b0 = DECODE[b[offset++]];
			byte b1 = DECODE[b[offset++]];
			dest[dst++] = (byte) ((b0 << 2) | ((b1 >>> 4) & 0x03));
			if (offset < pad) {
				byte b2 = DECODE[b[offset]];
				dest[dst++] = (byte) ((b1 << 4) | ((b2 >>> 2) & 0x0F));
			}
		}

		return dest;
	}

	/**
	 * Same steps as the byte version, with each output char holding a byte value 0 to 255.
	 */
	public static char[] decode(char[] b) {
		if (b == null) return null;

		int pad = b.length;

		while (pad > 0 && b[pad-1] == PAD) {
			pad--;
		}

		char[] dest = new char[(pad*3)/4];

		int offset = 0;
		int dst = 0;

		for (; offset<pad-3; ) {
			byte b0 = DECODE[(byte) (b[offset++] & 0xff)];
			byte b1 = DECODE[(byte) (b[offset++] & 0xff)];
			byte b2 = DECODE[(byte) (b[offset++] & 0xff)];
			byte b3 = DECODE[(byte) (b[offset++] & 0xff)];
			// b0 is at most 63, so b0<<2 is at most 252 and needs no mask, while b1<<4 can reach
			// 1008, so the next two are masked to 0..255.
			dest[dst++] = (char) ((b0 << 2) | ((b1 >>> 4) & 0x03));
			dest[dst++] = (char) (((b1 << 4) | ((b2 >>> 2) & 0x0F)) & 0xFF);
			dest[dst++] = (char) (((b2 << 6) | (b3 & 0x3F)) & 0xFF);
		}
		if (offset < pad-1) {
			byte b0 = DECODE[(byte) (b[offset++] & 0xff)];
			byte b1 = DECODE[(byte) (b[offset++] & 0xff)];
			dest[dst++] = (char) ((b0 << 2) | ((b1 >>> 4) & 0x03));
			if (offset < pad) {
				byte b2 = DECODE[(byte) (b[offset] & 0xff)];
				dest[dst++] = (char) (((b1 << 4) | ((b2 >>> 2) & 0x0F)) & 0xFF);
			}
		}

		return dest;
	}
 
	/**
	 * Alphabet bytes map back to their sextet; any other index keeps the default 0.
	 */
	private static final byte[] DECODE = new byte[256];

	static {
		// Static initializers run in textual order, so this loop must stay below the ENCODE
		// declaration.
		for (int i=0; i<ENCODE.length; i++) {
			DECODE[ENCODE[i]] = (byte) i;
		}
	}

	/**
	 * Runs bytes read from the wrapped stream through the cipher. buf, pos and count hold output
	 * made by single-byte read() calls and not yet returned; eof records that doFinal has already
	 * run, so it runs only once.
	 */
	public static class InputStream extends FilterInputStream {

		public InputStream(java.io.InputStream in, Cipher cipher) {
			super(in);
			this.cipher = cipher;
			count = 0;
			pos = 0;
			eof = false;
		}

		public int available() throws IOException {
			return 0;
		}

		public void mark(int readlimit) {
			// unsupported
		}

		public boolean markSupported() {
			return false;
		}

		public int read() throws IOException {

			// Loops because one input byte may yield no output (a Decoder's first sextet); at end
			// of input doFinal fills buf once, and later calls return -1.
			while (pos >= count) {
				int b = in.read();
				if (b >= 0) {
					newBuf(cipher.getOutputSize(1));
					count = cipher.update(new byte[] {(byte) b}, 0, 1, buf, 0);
				}
				else if (eof) {
					return -1;
				}
				else {
					eof = true;
					newBuf(cipher.getOutputSize(0));
					count = cipher.doFinal(new byte[0], 0, 0, buf, 0);
				}
			}

			// The mask returns bytes 0x80 and above as 128..255, so -1 keeps meaning end of
			// stream.
			return buf[pos++] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int dst = off;
			int size = 0;

			// Bytes left by earlier read() calls are returned first; if any are copied, the call
			// returns only those.
			while ((pos < count) && (len > 0)) {
				b[dst++] = buf[pos++];
				len--;
				size++;
			}

			if (pos >= count) {
				buf = null;
			}

			// Encoder's getOutputSize(0) is 4 because doFinal may write up to 3 chars, so requests
			// under 4 go through read(), which also keeps getInputSize(len) at 3 or more below;
			// for Decoder it is 1, so len 1 or more skips this.
			if ((len > 0) && (size == 0) && (len < cipher.getOutputSize(0))) {
				// the last block may not fit: take one byte through the buffer
				int c = read();
				if (c < 0)
					return -1;
				b[dst] = (byte) c;
				return 1;
			}

			// Reads getInputSize(len) bytes and converts them straight into b, repeating while a
			// chunk yields nothing; a read of 0 or -1 runs doFinal once.
			while ((len > 0) && (size == 0) && !eof) {
				byte[] p = new byte[cipher.getInputSize(len)];
				int s = in.read(p, 0, p.length);
				if (s > 0) {
					size += cipher.update(p, 0, s, b, dst);
				}
				else if (!eof) {
					size += cipher.doFinal(p, 0, 0, b, dst);
					eof = true;
				}
			}

			return size > 0 ? size : -1;
		}

		public void reset() throws IOException {
			throw new IOException("mark/reset not supported");
		}

		/**
		 * Reuses the array when it is large enough; count is set by the caller.
		 */
		private void newBuf(int size) {
			pos = 0;
			if ((buf == null) || (size > buf.length)) {
				buf = new byte[size];
			}
		}

		private boolean eof;
		private byte[] buf;
		private int pos;
		private int count;
		private Cipher cipher;
	}

	/**
	 * Each write converts its bytes at once and passes the result on; an unfinished group waits in
	 * the cipher until a later write or close.
	 */
	public static class OutputStream extends FilterOutputStream {

		public OutputStream(java.io.OutputStream out, Cipher cipher) {
			super(out);
			this.cipher = cipher;
		}

		/**
		 * doFinal writes the Encoder's last char and pads before the wrapped stream closes, and
		 * writes nothing for a Decoder.
		 */
		public void close() throws IOException {
			byte[] buf = new byte[cipher.getOutputSize(0)];
			int size = cipher.doFinal(new byte[0], 0, 0, buf, 0);
			out.write(buf, 0, size);
			out.close();
		}

		public void write(int b) throws IOException {
			byte[] buf = new byte[cipher.getOutputSize(1)];
			int size = cipher.update(new byte[] { (byte) b }, 0, 1, buf, 0);
			out.write(buf, 0, size);
		}

		/**
		 * Buffer sized by getOutputSize(len) so bytes from carried state fit;
		 * FilterOutputStream.write(byte[]) also delegates here.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			byte[] buf = new byte[cipher.getOutputSize(len)];
			int size = cipher.update(b, off, len, buf, 0);
			out.write(buf, 0, size);

		}

		private Cipher cipher;
	}


	/**
	 * Demonstration on args[0]: static encode and decode, then decoding through InputStream with
	 * several buffer sizes and byte by byte, encoding and decoding through OutputStream in bulk
	 * and byte by byte, and encoding through InputStream, each result printed on its own line.
	 */
	public static final void main(String[] args) throws IOException {

		byte[] base64 = encode(args[0].getBytes());
		System.out.println("base64:\t"+new String(base64));
		byte[] clear = decode(base64);
		System.out.println("clear:\t"+new String(clear));

		System.out.println();

		System.out.print("clear:\t");
		InputStream in = new InputStream(new ByteArrayInputStream(base64), new Decoder());
		byte[] readall = new byte[clear.length];
		int readallbytes = 0;
		// read may return fewer bytes than asked, so this loops until the array is full or -1
		// comes back.
		for (int n; readallbytes < readall.length
				&& (n = in.read(readall, readallbytes, readall.length - readallbytes)) != -1;)
			readallbytes += n;
		System.out.println(new String(readall, 0, readallbytes));

		System.out.print("clear:\t");
		in = new InputStream(new ByteArrayInputStream(base64), new Decoder());
		byte[] read5 = new byte[5];
		int read;
		while ((read = in.read(read5, 0, read5.length)) != -1) {
			System.out.print(new String(read5, 0, read));
		}
		System.out.println();

		System.out.print("clear:\t");
		in = new InputStream(new ByteArrayInputStream(base64), new Decoder());
		byte[] read4 = new byte[4];
		while ((read = in.read(read4, 0, read4.length)) != -1)
			System.out.print(new String(read4, 0, read));
		System.out.println();

		System.out.print("clear:\t");
		in = new InputStream(new ByteArrayInputStream(base64), new Decoder());
		byte[] read3 = new byte[3];
		while ((read = in.read(read3, 0, read3.length)) != -1)
			System.out.print(new String(read3, 0, read));
		System.out.println();

		System.out.print("clear:\t");
		in = new InputStream(new ByteArrayInputStream(base64), new Decoder());
		byte[] read2 = new byte[2];
		while ((read = in.read(read2, 0, read2.length)) != -1)
			System.out.print(new String(read2, 0, read));
		System.out.println();

		System.out.print("clear:\t");
		in = new InputStream(new ByteArrayInputStream(base64), new Decoder());
		while ((read = in.read()) != -1)
			System.out.print((char) read);
		System.out.println();
		System.out.println();


		System.out.print("base64:\t");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = new OutputStream(bout, new Encoder());
		out.write(args[0].getBytes());
		// close is what emits the final group and its padding.
		out.close();
		System.out.println(new String(bout.toString()));

		System.out.print("base64:\t");
		bout = new ByteArrayOutputStream();
		out = new OutputStream(bout, new Encoder());
		byte[] toWrite = args[0].getBytes();
		for (int i=0; i<toWrite.length; i++) out.write(toWrite[i]);
		out.close();
		System.out.println(new String(bout.toString()));

		System.out.println();

		System.out.print("clear:\t");
		bout = new ByteArrayOutputStream();
		out = new OutputStream(bout, new Decoder());
		out.write(base64);
		out.close();
		System.out.println(new String(bout.toString()));

		System.out.print("clear:\t");
		bout = new ByteArrayOutputStream();
		out = new OutputStream(bout, new Decoder());
		for (int i=0; i<base64.length; i++) {
			out.write(base64[i]);
		}
		out.close();
		System.out.println(new String(bout.toString()));

		System.out.println();

		System.out.print("base64:\t");
		in = new InputStream(new ByteArrayInputStream(toWrite), new Encoder());
		byte[] readall2 = new byte[base64.length];
		while ((read = in.read(readall2, 0, readall2.length)) != -1)
			System.out.print(new String(readall2, 0, read));
		System.out.println();

		System.out.print("base64:\t");
		in = new InputStream(new ByteArrayInputStream(toWrite), new Encoder());
		while ((read = in.read()) != -1)
			System.out.print((char) read);
		System.out.println();
	}

}
