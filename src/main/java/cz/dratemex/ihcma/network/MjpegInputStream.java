/*
 * Splits a multipart MJPEG stream into single JPEG frames. Each read marks the stream, scans
 * forward to the JPEG start marker to measure the part header, and rewinds. It then reads the
 * header to get Content-Length and rewinds again to skip the header. Finally it copies exactly
 * that many bytes of frame data. All of this relies on the BufferedInputStream being large enough
 * that mark and reset span one header plus one frame.
 */
package cz.dratemex.ihcma.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream
{
	/**
	 * JPEG start-of-image and end-of-image byte pairs.
	 */
	protected final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
	protected final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
	private final String CONTENT_LENGTH = "Content-Length";
	private final String CONTENT_LENGTH2 = "Content-length";
	private final static int HEADER_MAX_LENGTH = 100;
	/**
	 * Upper bound for one header plus frame: 40000 + 100 = 40100 bytes. It is used as the buffer
	 * size, the mark limit and the scan limit.
	 */
	protected final static int FRAME_MAX_LENGTH = 40000 + HEADER_MAX_LENGTH;
	/**
	 * Holds the length of the most recent frame; -1 until a frame has been read.
	 */
	protected int mContentLength = -1;

	public MjpegInputStream(InputStream in)
	{
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
	}

	protected int getEndOfSeqeunce(DataInputStream in, byte[] sequence)
	{
		// Counts how many bytes of the sequence have matched in a row. A mismatch restarts the
		// count at 0.
		int seqIndex = 0;
		byte c;
		for(int i=0; i < FRAME_MAX_LENGTH; i++) 
		{
			try
			{
				c = (byte) in.readUnsignedByte();
				if(c == sequence[seqIndex]) 
				{
					seqIndex++;
					// Returns the number of bytes consumed up to and including the last byte of
					// the sequence. For example, if FF D8 sits at offsets 60 and 61, the result is
					// 62.
					if(seqIndex == sequence.length) return i + 1;
				} else seqIndex = 0;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				break;
			}

		}
		// Also returned when the sequence is not found within FRAME_MAX_LENGTH bytes or reading
		// fails.
		return -1;
	}

	protected int getStartOfSequence(DataInputStream in, byte[] sequence)
	{
		int end = getEndOfSeqeunce(in, sequence);
		// Subtracting the sequence length gives the offset where the sequence starts. In the
		// example above, 62 - 2 = 60, which is the header length.
		return (end < 0) ? (-1) : (end - sequence.length);
	}

	protected int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException
	{
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		// Properties accepts "Name: value" lines, so HTTP-style part headers load as key/value
		// pairs.
		props.load(headerIn);
		if (props.containsKey(CONTENT_LENGTH2))
			return Integer.parseInt(props.getProperty(CONTENT_LENGTH2));
		else 
			return  Integer.parseInt(props.getProperty(CONTENT_LENGTH));
	}

	private byte[] readFrameData(int length) throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid frame length: " + length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, FRAME_MAX_LENGTH));
		byte[] buffer = new byte[4096];
		int remaining = length;
		// Loops because read may return fewer bytes than requested. A stream that ends early
		// raises EOFException instead of returning a short frame.
		while (remaining > 0) {
			int n = read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public ByteArrayInputStream readMjpegFrame() throws IOException 
	{
		// The mark allows the scans below to consume bytes and still rewind to the frame's header
		// start.
		mark(FRAME_MAX_LENGTH);
		int headerLen = getStartOfSequence(this, SOI_MARKER);
		if (headerLen == -1)
			return null;
		// Rewinds to the mark so that the header bytes can be read again into an array.
		reset();
		byte[] header = new byte[headerLen];
		readFully(header);
		try { 
			mContentLength = parseContentLength(header);
		}
		catch (NumberFormatException nfe) 
		{ 
			// Without a usable Content-Length, the frame length is measured from the start marker
			// through the end marker. A result of -1 makes readFrameData throw IOException.
			mContentLength = getEndOfSeqeunce(this, EOF_MARKER); 
		}
		// The end-marker scan may have consumed the frame, so the stream rewinds to the header
		// start and skips past the header.
		reset();
		skipBytes(headerLen);
		byte[] frameData = readFrameData(mContentLength);
		return new ByteArrayInputStream(frameData);
	}
	
	public Bitmap readMjpegFrameAsBitmap() throws IOException 
	{
		// Same sequence as readMjpegFrame, except that the frame bytes are decoded into a Bitmap.
		// decodeStream gives null for data it cannot decode.
		mark(FRAME_MAX_LENGTH);
		int headerLen = getStartOfSequence(this, SOI_MARKER);
		if (headerLen == -1)
			return null;
		reset();
		byte[] header = new byte[headerLen];
		readFully(header);
		try { 
			mContentLength = parseContentLength(header);
		}
		catch (NumberFormatException nfe) 
		{ 
			mContentLength = getEndOfSeqeunce(this, EOF_MARKER); 
		}
		reset();
		skipBytes(headerLen);
		byte[] frameData = readFrameData(mContentLength);
		return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData));
	}

	@Override
	public void close()
	{
		try {
			// A close failure is printed and swallowed, so callers never see an IOException from
			// close.
			super.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
