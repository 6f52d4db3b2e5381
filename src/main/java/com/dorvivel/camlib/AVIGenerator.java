package com.dorvivel.camlib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the camera stream to a RIFF AVI 1.0 file: Motion-JPEG frames and the camera's and the
 * talk's IMA ADPCM blocks, written as given in arrival order, then an idx1 index. startAVI writes
 * the header with zero counts and finishAVI writes it again with the final sizes, counts and the
 * frame rate measured over the recording. Streams are numbered video, audio, talk (those added
 * before startAVI); data for a stream not added is dropped. Not thread-safe: use one thread.
 */
public class AVIGenerator {
	/** One camera audio block: 4-byte IMA block header (sample, index, 0) and 160 bytes of nibbles. */
	private static final int BLOCK_ALIGN = 164;
	private static final int SAMPLES_PER_BLOCK = (BLOCK_ALIGN - 4) * 2 + 1;
	private static final int SAMPLE_RATE = 8000;
	private static final int AVG_BYTES_PER_SEC = (SAMPLE_RATE * BLOCK_ALIGN + SAMPLES_PER_BLOCK / 2) / SAMPLES_PER_BLOCK;
	private static final int AVIF_HASINDEX = 0x10;
	private static final int AVIIF_KEYFRAME = 0x10;
	/** Chunks that would take the file past this are dropped, so every size and offset fits an int. */
	private static final long MAX_FILE = Integer.MAX_VALUE;

	private static class Stream {
		final boolean video;
		String id;
		int chunks;
		int maxChunk;

		Stream(boolean video) {
			this.video = video;
		}
	}

	private final File path;
	private final ByteArrayOutputStream index = new ByteArrayOutputStream();
	private final ByteBuffer le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
	private Stream video, audio, talk;
	private Stream[] streams = new Stream[0];
	private int width, height;
	private boolean started;
	private RandomAccessFile file;
	private long moviStart; // position of the 'movi' fourcc, which idx1 offsets count from
	private long pos; // end of the movi data written so far
	private long startNanos;

	public AVIGenerator(File file) {
		path = file;
	}

	public void addVideoStream(int width, int height) {
		if (!started) {
			video = new Stream(true);
			this.width = width;
			this.height = height;
		}
	}

	public void addAudioStream() {
		if (!started)
			audio = new Stream(false);
	}

	public void addTalkStream() {
		if (!started)
			talk = new Stream(false);
	}

	public void startAVI() throws IOException {
		if (started)
			return;
		started = true;
		Stream[] all = { video, audio, talk };
		int n = 0;
		for (Stream s : all)
			if (s != null)
				n++;
		streams = new Stream[n];
		n = 0;
		for (Stream s : all) {
			if (s != null) {
				s.id = "" + (char) ('0' + n / 10) + (char) ('0' + n % 10) + (s.video ? "dc" : "wb");
				streams[n++] = s;
			}
		}
		RandomAccessFile f = new RandomAccessFile(path, "rw");
		try {
			f.setLength(0);
			pos = headerSize();
			moviStart = pos - 4;
			f.write(header(pos, 0));
		} catch (IOException e) {
			f.close();
			throw e;
		}
		file = f;
		startNanos = System.nanoTime();
	}

	public void addImage(byte[] data) throws IOException {
		chunk(video, data, 0, data.length);
	}

	public void addAudio(byte[] data, int offset, int length) throws IOException {
		chunk(audio, data, offset, length);
	}

	public void addTalk(byte[] data, int offset, int length) throws IOException {
		chunk(talk, data, offset, length);
	}

	public void finishAVI() throws IOException {
		RandomAccessFile f = file;
		if (f == null)
			return;
		file = null;
		long nanos = System.nanoTime() - startNanos;
		try {
			long end = pos + 8 + index.size();
			le.clear();
			fcc(le, "idx1");
			le.putInt(index.size());
			f.seek(pos);
			f.write(le.array(), 0, 8);
			f.write(index.toByteArray());
			f.setLength(end);
			f.seek(0);
			f.write(header(end, nanos));
		} finally {
			f.close();
		}
	}

	private void chunk(Stream s, byte[] data, int offset, int length) throws IOException {
		if (file == null || s == null || s.id == null)
			return;
		int padded = length + (length & 1);
		if (pos + 8 + padded + 8 + index.size() + 16 > MAX_FILE)
			return;
		le.clear();
		fcc(le, s.id);
		le.putInt(length);
		file.seek(pos);
		file.write(le.array(), 0, 8);
		file.write(data, offset, length);
		if (padded != length)
			file.write(0);
		le.clear();
		fcc(le, s.id);
		le.putInt(AVIIF_KEYFRAME);
		le.putInt((int) (pos - moviStart));
		le.putInt(length);
		index.write(le.array(), 0, 16);
		pos += 8 + padded;
		s.chunks++;
		s.maxChunk = Math.max(s.maxChunk, length);
	}

	private static int strlSize(Stream s) {
		return 4 + 8 + 56 + 8 + (s.video ? 40 : 20);
	}

	private int headerSize() {
		int size = 12 + 8 + 4 + 8 + 56 + 12;
		for (Stream s : streams)
			size += 8 + strlSize(s);
		return size;
	}

	/** The whole header up to the 'movi' fourcc, for a file ending at end after nanos of recording. */
	private byte[] header(long end, long nanos) {
		int size = headerSize();
		long ms = Math.max(1, nanos / 1000000);
		int frames = video != null ? video.chunks : 0;
		int rate = (int) Math.min(Integer.MAX_VALUE, Math.max(1000, Math.round(frames * 1e6 / ms))); // fps * 1000
		int maxChunk = 0;
		for (Stream s : streams)
			maxChunk = Math.max(maxChunk, s.maxChunk);
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		fcc(b, "RIFF");
		b.putInt((int) (end - 8));
		fcc(b, "AVI ");
		fcc(b, "LIST");
		b.putInt(size - 12 - 8 - 12);
		fcc(b, "hdrl");
		fcc(b, "avih");
		b.putInt(56);
		b.putInt((int) (1000000000L / rate)); // microseconds per frame
		b.putInt(nanos > 0 ? (int) Math.min(Integer.MAX_VALUE, (pos - moviStart) * 1000 / ms) : 0);
		b.putInt(0); // padding granularity
		b.putInt(AVIF_HASINDEX);
		b.putInt(streams.length > 0 ? streams[0].chunks : 0);
		b.putInt(0); // initial frames
		b.putInt(streams.length);
		b.putInt(maxChunk);
		b.putInt(video != null ? width : 0);
		b.putInt(video != null ? height : 0);
		b.put(new byte[16]); // reserved
		for (Stream s : streams) {
			fcc(b, "LIST");
			b.putInt(strlSize(s));
			fcc(b, "strl");
			fcc(b, "strh");
			b.putInt(56);
			fcc(b, s.video ? "vids" : "auds");
			if (s.video)
				fcc(b, "MJPG");
			else
				b.putInt(0);
			b.putInt(0); // flags
			b.putInt(0); // priority, language
			b.putInt(0); // initial frames
			b.putInt(s.video ? 1000 : SAMPLES_PER_BLOCK); // scale
			b.putInt(s.video ? rate : SAMPLE_RATE); // rate: frames or blocks a second = rate / scale
			b.putInt(0); // start
			b.putInt(s.chunks); // length in frames or blocks
			b.putInt(s.maxChunk);
			b.putInt(-1); // quality: default
			b.putInt(s.video ? 0 : BLOCK_ALIGN); // sample size
			b.putShort((short) 0);
			b.putShort((short) 0);
			b.putShort((short) (s.video ? width : 0));
			b.putShort((short) (s.video ? height : 0));
			fcc(b, "strf");
			if (s.video) {
				b.putInt(40);
				b.putInt(40); // BITMAPINFOHEADER size
				b.putInt(width);
				b.putInt(height);
				b.putShort((short) 1); // planes
				b.putShort((short) 24); // bits per pixel
				fcc(b, "MJPG");
				b.putInt(width * height * 3);
				b.put(new byte[16]); // pixels per metre, colours used, colours important
			} else {
				b.putInt(20);
				b.putShort((short) 0x0011); // WAVE_FORMAT_IMA_ADPCM
				b.putShort((short) 1); // channels
				b.putInt(SAMPLE_RATE);
				b.putInt(AVG_BYTES_PER_SEC);
				b.putShort((short) BLOCK_ALIGN);
				b.putShort((short) 4); // bits per sample
				b.putShort((short) 2); // extra bytes
				b.putShort((short) SAMPLES_PER_BLOCK);
			}
		}
		fcc(b, "LIST");
		b.putInt((int) (pos - moviStart));
		fcc(b, "movi");
		return b.array();
	}

	private static void fcc(ByteBuffer b, String fourcc) {
		for (int i = 0; i < 4; i++)
			b.put((byte) fourcc.charAt(i));
	}
}
