/*
 * Mutable holder for one camera's image and stream settings: resolution and codec for each of four
 * streams, plus brightness, contrast, hue, saturation, sharpness and flip values, with a toString
 * that prints every field for logging.
 */
package com.dorvivel.camlib;

public class CamParaments {
	/**
	 * Package-private, so only camlib code can set it; starts as an empty string rather than null.
	 */
	String id = ""; //设备ID
	public int stream1_resolution ;//分辨率
	public int stream1_codec ;
	public int stream2_resolution ;
	public int stream2_codec ;
	public int stream3_resolution ;
	public int stream3_codec ;
	public int stream4_resolution ;
	public int stream4_codec ;
	public int brightness ;//亮度
	public int contrast ;//对比度
	public int hue ;//hue
	public int saturation ;//saturation 饱和度
	public int sharpness ;//sharpness 锐度
	public int flip	;//flip 翻转摄像头
	public int resolution ;//分辨率
	@Override
	public String toString() {
		return "CamParaments [id=" + id + ", stream1_resolution="
				+ stream1_resolution + ", stream1_codec=" + stream1_codec
				+ ", stream2_resolution=" + stream2_resolution
				+ ", stream2_codec=" + stream2_codec + ", stream3_resolution="
				+ stream3_resolution + ", stream3_codec=" + stream3_codec
				+ ", stream4_resolution=" + stream4_resolution
				+ ", stream4_codec=" + stream4_codec + ", brightness="
				+ brightness + ", contrast=" + contrast + ", hue=" + hue
				+ ", saturation=" + saturation + ", sharpness=" + sharpness
				+ ", flip=" + flip + ", resolution=" + resolution + "]";
	}
}
