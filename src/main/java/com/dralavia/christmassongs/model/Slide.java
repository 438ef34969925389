/*
 * Pairs a slide name with its start time, which Slides compares against playback time in
 * milliseconds to choose the slide to show.
 */
package com.dralavia.christmassongs.model;

public class Slide {

	private int slideStart;
	private String slideName;
	public Slide(int slideStart, String slideName)
	{
		this.slideName = slideName;
		this.slideStart = slideStart;
	}
	public int getSlideStart() {
		return slideStart;
	}
	public void setSlideStart(int slideStart) {
		this.slideStart = slideStart;
	}
	public String getSlideName() {
		return slideName;
	}
	public void setSlideName(String slideName) {
		this.slideName = slideName;
	}

}
