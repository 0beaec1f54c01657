/*
 * Wraps an input stream so that readers first get the fixed JFIF_HEADER bytes and then the wrapped
 * stream's bytes. createImageReader wraps an image file this way and lets ImageIO pick the first
 * reader that accepts the combined bytes. It then attaches that stream to the reader, so the
 * reader reads the header followed by the file. Skipping and mark/reset are turned off so the
 * position always matches iReadIndex.
 */
package org.welrazo.v2c;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class V2CJFIFInputStream extends FilterInputStream
{

	private static final byte[] JFIF_HEADER = {(byte)0xFF,(byte)0xD8,(byte)0xFF,(byte)0xE0,0x00,0x10,'J','F','I','F',0x00,0x01,0x02,0x00,0x00,0x01,0x00,0x01,0x00,0x00};
	/**
	 * Count of header bytes already served. Once it reaches the header length, every read goes
	 * straight to the wrapped stream.
	 */
	private int iReadIndex;

	static ImageReader createImageReader(File image)
	{
		try
		{
			V2CJFIFInputStream jfifInputStream = new V2CJFIFInputStream(new BufferedInputStream(new FileInputStream(image)));
			ImageInputStream iis = ImageIO.createImageInputStream(jfifInputStream);
			// Returns null when ImageIO has no stream provider or no reader for the data, and also
			// on IOException after printing it.
			if(iis==null) return null;
			Iterator<ImageReader> itReaders = ImageIO.getImageReaders(iis);
			if(!itReaders.hasNext()) return null;
			ImageReader imageReader = itReaders.next();
			imageReader.setInput(iis);
			return imageReader;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}


	V2CJFIFInputStream(InputStream in)
	{
		super(in);
	}


	@Override
	public int read() throws IOException
	{
		if(iReadIndex<JFIF_HEADER.length)
			return JFIF_HEADER[iReadIndex++] & 0xFF;
		else
			return super.read();
	}


	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if(iReadIndex<JFIF_HEADER.length)
		{
			// Copies at most len header bytes and does not read the wrapped stream in the same
			// call, so a read across the header's end comes back short. For example, with 5 header
			// bytes left and len 8, it returns 5.
			int i=JFIF_HEADER.length-iReadIndex;
			i=Math.min(i,len);
			for(int j=0; j<i; j++)
			{
				b[off+j]=JFIF_HEADER[iReadIndex++];
			}
			return i;
		}
		else
		{
			return super.read(b,off,len);
		}
	}


	@Override
	public long skip(long n) throws IOException
	{
		// Reports nothing skipped, so callers have to read the bytes instead; this keeps
		// iReadIndex in step with the real position.
		return 0;
	}


	@Override
	public int available() throws IOException
	{
		// While header bytes remain, only their count is reported, without the wrapped stream's
		// count.
		int i=JFIF_HEADER.length-iReadIndex;
		if(i<=0)
		return super.available();
		else return i;
	}


	@Override
	public boolean markSupported()
	{
		// There is no saved copy of iReadIndex that reset could restore.
		return false;
	}


}
