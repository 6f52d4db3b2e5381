/*
 * Snapshot of playback counters: decoded video size, video frames received and shown, bytes
 * received, and audio samples and bytes in both directions, all set once through the constructor.
 */
package com.dorvivel.camlib;

/**
 * Used to show playing video infomation
 * 
 */
public class CamStatistic {
	public int video_height;//注意除0错
	public int video_width;
	/**
	 * Frame counters let a caller derive display loss; for example, 30 received and 27 shown means
	 * 3 frames were not displayed.
	 */
	public int video_frames_show;
	public int video_frames_recved;
	public int video_bytes_recved;

	public int audio_samples_recved;
	public int audio_bytes_recved;
	public int audio_sample_sent;
	public int audio_bytes_sent;
	public CamStatistic(int video_height, int video_width,
			int video_frames_show, int video_frames_recved,
			int video_bytes_recved, int audio_samples_recved,
			int audio_bytes_recved, int audio_sample_sent, int audio_bytes_sent) {
		super();
		this.video_height = video_height;
		this.video_width = video_width;
		this.video_frames_show = video_frames_show;
		this.video_frames_recved = video_frames_recved;
		this.video_bytes_recved = video_bytes_recved;
		this.audio_samples_recved = audio_samples_recved;
		this.audio_bytes_recved = audio_bytes_recved;
		this.audio_sample_sent = audio_sample_sent;
		this.audio_bytes_sent = audio_bytes_sent;
	}
	
	

}
