/*
 * Decodes an in-memory Ogg Vorbis file into 16-bit PCM on demand. The constructor loads the whole
 * resource into data, and restart builds the JOrbis sync, stream, header and synthesis states from
 * byte 0. findDuration then fixes the length. After that, readFrames and seek pull decoded PCM;
 * decodeNextPacket, nextPacket and feed push packets, pages and 4096-byte chunks into the decoder
 * only when it runs dry. frame is the position all of them share, and close releases the decoder
 * states.
 */
package com.welronix.system.sound;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;
import com.welronix.system.ResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An Ogg Vorbis sound resource decoded (with JOrbis) to interleaved 16-bit little-endian PCM,
 * frame by frame. The compressed file is held in memory; seeking backwards decodes again from the
 * start, so positions are exact. Failures to open throw RuntimeException.
 */
class SoundFile {
	private static final int FEED_SIZE = 4096;

	private final String name;
	private byte[] data;
	private int dataPosition;
	private SyncState sync;
	private StreamState stream;
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private Info info;
	private Comment comment;
	private DspState dsp;
	private Block block;
	/**
	 * A single slot that synthesis_pcmout fills with the per-channel sample arrays; pcmIndex
	 * receives each channel's start offset within them.
	 */
	private final float[][][] pcm = new float[1][][];
	private int[] pcmIndex;
	/** The frame the next readFrames starts at. */
	private int frame;
	/** Length in frames. */
	private int duration;

	SoundFile(String resourceName) {
		name = resourceName;
		InputStream in = ResourceLoader.getInstance().loadResourceNamed(resourceName);
		if (in == null) {
			throw new RuntimeException("Sound not found: " + resourceName);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// Stops when read returns 0 or -1.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("Cannot read sound " + resourceName, e);
		}
		// restart must come first, because findDuration may decode the whole file, which needs the
		// decoder states.
		restart();
		duration = findDuration();
	}

	int getSampleRate() {
		return info.rate;
	}

	int getChannelCount() {
		return info.channels;
	}

	/** The length in frames. */
	int getDuration() {
		return duration;
	}

	/** Moves to the given frame (clamped to the sound's length). */
	void seek(int target) {
		// Clamped: for example, -5 becomes 0, and a target past the end becomes duration.
		target = Math.max(0, Math.min(target, duration));
		// The decoder only runs forward, so going back rebuilds it from the start; at frame 1000,
		// seek(400) restarts and then skips 400 frames.
		if (target < frame) {
			restart();
		}
		while (frame < target) {
			int available = dsp.synthesis_pcmout(pcm, pcmIndex);
			if (available > 0) {
				int count = Math.min(available, target - frame);
				// Frames are consumed without being converted to bytes.
				dsp.synthesis_read(count);
				frame += count;
			} else if (!decodeNextPacket()) {
				// Out of data: frame stays short of the target.
				break;
			}
		}
	}

	/** The frame the next read starts at. */
	int tell() {
		return frame;
	}

	/**
	 * Decodes up to frameCount frames into buffer from byteOffset.
	 * 
	 * @return The frames decoded: fewer than frameCount at the end of the sound
	 */
	int readFrames(byte[] buffer, int byteOffset, int frameCount) {
		int channels = info.channels;
		int done = 0;
		while (done < frameCount && frame < duration) {
			int available = dsp.synthesis_pcmout(pcm, pcmIndex);
			if (available > 0) {
				// Limited by the frames that are ready, the frames still asked for and the sound's
				// end, so frames past the last page's granule are never returned.
				int count = Math.min(Math.min(available, frameCount - done), duration - frame);
				float[][] samples = pcm[0];
				// Each frame takes channels * 2 bytes; in stereo with 10 frames done, writing
				// starts at byteOffset + 40. The buffer needs frameCount * channels * 2 bytes from
				// byteOffset.
				int position = byteOffset + done * channels * 2;
				for (int i = 0; i < count; i++) {
					for (int channel = 0; channel < channels; channel++) {
						// Float samples around -1 to 1 are scaled to 16 bits, and out-of-range
						// values are clamped; for example, 1.2 gives 39320, which becomes 32767.
						int value = (int) (samples[channel][pcmIndex[channel] + i] * 32767f);
						if (value > 32767) {
							value = 32767;
						} else if (value < -32768) {
							value = -32768;
						}
						// Low byte first, that is little-endian.
						buffer[position++] = (byte) value;
						buffer[position++] = (byte) (value >> 8);
					}
				}
				// Tells the decoder how many of its ready frames were used.
				dsp.synthesis_read(count);
				frame += count;
				done += count;
			} else if (!decodeNextPacket()) {
				break;
			}
		}
		return done;
	}

	void close() {
		if (dsp != null) {
			block.clear();
			dsp.clear();
			stream.clear();
			sync.clear();
			info.clear();
		}
		// dsp also serves as the flag that decoder states exist; restart checks it as well.
		dsp = null;
		data = null;
	}

	/** Starts decoding again from the first frame. */
	private void restart() {
		// The previous states are cleared before new ones are built, for example on a backward
		// seek.
		if (dsp != null) {
			block.clear();
			dsp.clear();
			stream.clear();
			sync.clear();
			info.clear();
		}
		dataPosition = 0;
		sync = new SyncState();
		sync.init();
		// Feeds data until the first page is found; a file with no page is rejected.
		while (sync.pageout(page) != 1) {
			if (!feed()) {
				throw new RuntimeException("Not an Ogg file: " + name);
			}
		}
		stream = new StreamState();
		// The logical stream is taken from the serial number of the first page.
		stream.init(page.serialno());
		stream.pagein(page);
		info = new Info();
		info.init();
		comment = new Comment();
		comment.init();
		// A Vorbis stream starts with three header packets; each must parse, or the file is
		// rejected.
		for (int i = 0; i < 3; i++) {
			if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0) {
				throw new RuntimeException("Not an Ogg Vorbis file: " + name);
			}
		}
		if (info.channels < 1) {
			throw new RuntimeException("No channels in " + name);
		}
		dsp = new DspState();
		dsp.synthesis_init(info);
		block = new Block(dsp);
		pcmIndex = new int[info.channels];
		frame = 0;
	}

	/** Passes the next audio packet to the decoder; false at the end of the data. */
	private boolean decodeNextPacket() {
		if (!nextPacket()) {
			return false;
		}
		// A packet that fails synthesis is skipped, but true is still returned, so the caller
		// keeps reading.
		if (block.synthesis(packet) == 0) {
			dsp.synthesis_blockin(block);
		}
		return true;
	}

	private boolean nextPacket() {
		while (true) {
			// 1 means a packet, 0 means another page is needed, and -1 means a gap, after which
			// the loop simply asks again.
			int result = stream.packetout(packet);
			if (result == 1) {
				return true;
			}
			if (result == 0) {
				// The stream needs another page (a result of -1 is a gap; the next call goes on).
				int pageResult;
				while ((pageResult = sync.pageout(page)) != 1) {
					// A pageout result of -1 means sync was lost and is retried without feeding; 0
					// means more bytes are needed, and running out of them ends the stream.
					if (pageResult == 0 && !feed()) {
						return false;
					}
				}
				stream.pagein(page);
			}
		}
	}

	private boolean feed() {
		if (dataPosition >= data.length) {
			return false;
		}
		int count = Math.min(FEED_SIZE, data.length - dataPosition);
		// buffer reserves room in sync.data and returns the index to copy to.
		int index = sync.buffer(count);
		System.arraycopy(data, dataPosition, sync.data, index, count);
		sync.wrote(count);
		dataPosition += count;
		return true;
	}

	/**
	 * The length in frames: the granule position of the last page, or (if no page has one) the
	 * frames counted by decoding everything.
	 */
	private int findDuration() {
		// An Ogg page header is 27 bytes, so the scan starts at the last offset where a whole
		// header fits and walks back to find the last page.
		for (int i = data.length - 27; i >= 0; i--) {
			if (data[i] == 'O' && data[i + 1] == 'g' && data[i + 2] == 'g' && data[i + 3] == 'S') {
				long granule = 0;
				// The granule position is 8 bytes, little-endian, at header offset 6. Building
				// from byte 7 down, the bytes 44 AC 00 00 00 00 00 00 give 44100.
				for (int b = 7; b >= 0; b--) {
					granule = (granule << 8) | (data[i + 6 + b] & 0xff);
				}
				// Values that are not positive are skipped, and the scan goes on to earlier pages.
				if (granule > 0) {
					return (int) Math.min(granule, Integer.MAX_VALUE);
				}
			}
		}
		// With no usable granule, duration is raised so that seek's clamp allows decoding to the
		// real end. The frames reached are counted, and restart then goes back to frame 0.
		duration = Integer.MAX_VALUE;
		seek(Integer.MAX_VALUE);
		int length = frame;
		restart();
		return length;
	}
}
