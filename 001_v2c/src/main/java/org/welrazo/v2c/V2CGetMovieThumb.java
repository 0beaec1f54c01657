package org.welrazo.v2c;

// Movie thumbnails by the external ffmpeg.

public class V2CGetMovieThumb
{
	/** The ffmpeg command used when none is set. */
	static final String ffmpegCmd = "ffmpeg";
}
