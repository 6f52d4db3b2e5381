/*
 * Package-private enum naming the audio stream and two video streams, with ordinals 0 to 2.
 */
package com.dorvivel.camlib;

enum StreamType
{
	STREAM_AUDIO,//0
	STREAM_VIDEO_C, //1
	STREAM_VIDEO_B //2
}
