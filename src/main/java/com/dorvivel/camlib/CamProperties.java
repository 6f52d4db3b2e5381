/*
 * Plain record of what a camera reports it can do: audio in and out, PTZ, wireless and sensor
 * flags, the stream count ceiling, resolution capability, and a min/max range for each adjustable
 * image setting, plus temperature and humidity readings.
 */
package com.dorvivel.camlib;

public class CamProperties {
	public int model;
	public int mic;//Audio in
	public int speaker;//Audio out
	public int ptz;
	public int wireless;
	public int sensor;
	public int max_streams_number;//打开的流数，取值1-4，但最高值是max_streams_number
	public int resolution_capability	;//0， vga 1，720，2，1080
	/**
	 * Each min/max pair is stored exactly as set; this class does no range checking of its own.
	 */
	public int brightness_min;	
	public int brightness_max;
	public int contrast_min;
	public int contrast_max;
	public int hue_min;
	public int hue_max;
	public	int saturation_min;
	public int	saturation_max;
	public int	sharpness_min;
	public int	sharpness_max;
	public int	flip_min;
	public int	flip_max;
	public int	temperature;
	public int humidity;

	@Override
	public String toString() {
		// Lists every field in declaration order for log output.
		return "CamProperties [model=" + model + ", mic=" + mic
				+ ", speaker=" + speaker + ", ptz=" + ptz + ", wireless="
				+ wireless + ", sensor=" + sensor + ", max_streams_number="
				+ max_streams_number + ", resolution_capability="
				+ resolution_capability + ", brightness_min=" + brightness_min
				+ ", brightness_max=" + brightness_max + ", contrast_min="
				+ contrast_min + ", contrast_max=" + contrast_max
				+ ", hue_min=" + hue_min + ", hue_max=" + hue_max
				+ ", saturation_min=" + saturation_min + ", saturation_max="
				+ saturation_max + ", sharpness_min=" + sharpness_min
				+ ", sharpness_max=" + sharpness_max + ", flip_min=" + flip_min
				+ ", flip_max=" + flip_max + ", temperature=" + temperature
				+ ", humidity=" + humidity + "]";
	}

}
