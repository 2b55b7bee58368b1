package com.badlogic.gdx.audio.io;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Stand-in for gdx-audio's MP3 decoder (no registry serves gdx-audio), decoding with JLayer. Samples
 * are 16-bit, interleaved when the file is stereo.
 */
public class Mpg123Decoder {
	private final Bitstream in;
	private final Decoder decoder = new Decoder();
	private short[] buffer;
	private int position, available;
	private float length;
	private int rate, channels;

	/** Reads every frame header once for the rate, the channels and the length. */
	public Mpg123Decoder(FileHandle file) {
		Bitstream headers = new Bitstream(file.read());
		try {
			for (Header h = headers.readFrame(); h != null; h = headers.readFrame()) {
				if (rate == 0) {
					rate = h.frequency();
					channels = h.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
				}
				length += h.ms_per_frame() / 1000;
				headers.closeFrame();
			}
			headers.close();
		} catch (JavaLayerException e) {
			throw new GdxRuntimeException("Couldn't read " + file, e);
		}
		in = new Bitstream(file.read());
	}

	/** Length in seconds. */
	public float getLength() {
		return length;
	}

	public int getRate() {
		return rate;
	}

	public int getChannels() {
		return channels;
	}

	/** Closes the song's file. */
	public void dispose() {
		try {
			in.close();
		} catch (JavaLayerException e) {
			throw new GdxRuntimeException("Couldn't close", e);
		}
	}

	/** Fills samples from offset with up to numSamples samples; returns how many, 0 at the end. */
	public int readSamples(short[] samples, int offset, int numSamples) {
		int read = 0;
		try {
			while (read < numSamples) {
				if (position == available) {
					Header h = in.readFrame();
					if (h == null) break;
					SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, in);
					in.closeFrame();
					buffer = out.getBuffer();
					available = out.getBufferLength();
					position = 0;
				}
				int n = Math.min(numSamples - read, available - position);
				System.arraycopy(buffer, position, samples, offset + read, n);
				position += n;
				read += n;
			}
		} catch (JavaLayerException e) {
			throw new GdxRuntimeException("Couldn't decode", e);
		}
		return read;
	}
}
