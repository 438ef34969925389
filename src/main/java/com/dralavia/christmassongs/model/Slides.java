/*
 * Tracks the current slide; needSlideChange moves the index from the playback time, and
 * getCurrentSlideName reads that index, so call them in that order.
 */
package com.dralavia.christmassongs.model;

import java.util.ArrayList;

public class Slides {

	private ArrayList<Slide> slides;
	private int currentSlideIndex = 0;
	
	public Slides()
	{
		slides = new ArrayList<Slide>();
	}
	public void addSlide(Slide slide)
	{
		slides.add(slide);
	}
	/**
	 * Scans from the end for the latest started slide: starts 0 and 5000 at time 6000 pick index
	 * 1, returning true only if that differs from the current index; with no started slide it
	 * returns true and leaves the index unchanged.
	 */
	public boolean needSlideChange(int time)
	{
		for(int slideIndex = slides.size()-1; slideIndex >= 0; slideIndex--)
			if(slides.get(slideIndex).getSlideStart() <= time)
				if(currentSlideIndex != slideIndex)
				{
					currentSlideIndex = slideIndex;
					return true;
				}
				else
					return false;
		
		return true;
	}
	public String getCurrentSlideName()
	{
		return slides.get(currentSlideIndex).getSlideName();
	}
	
}
