/*
 * Holds one lyric line with an inclusive start and end time in milliseconds and answers whether a
 * playback time falls inside that window, or before or after it.
 */
package com.dralavia.christmassongs.model;

public class TimedLine {

	private int lineStartInMillisecond;
	private int lineEndInMillisecond;
	private String line;
	
	public TimedLine(int lineStart, int lineEnd, String line)
	{
		lineStartInMillisecond = lineStart;
		lineEndInMillisecond = lineEnd;
		this.line = line;
	}
	
	/**
	 * Takes seconds and truncates to whole milliseconds, so 1.2345 becomes 1234.
	 */
	public TimedLine(double lineStart, double lineEnd, String line)
	{
		lineStartInMillisecond = (int)(lineStart * 1000);
		lineEndInMillisecond = (int)(lineEnd * 1000);
		this.line = line;
	}
	
	/**
	 * Both ends are inclusive: a line from 1000 to 2000 is shown at exactly 1000 and at exactly
	 * 2000.
	 */
	public boolean mustBeShown(int time)
	{
		return lineStartInMillisecond <= time && lineEndInMillisecond >= time;
			
	}
	/**
	 * Returns -1 before the start, 1 after the end and 0 inside, including both ends; Lyrics
	 * relies on these three values to find the next line.
	 */
	public int compareTiming(int time)
	{
		if(time < lineStartInMillisecond)
		 return -1;
		else if(time > lineEndInMillisecond)
			return 1;
		else
			return 0;
	}
	public int getLineStartInMillisecond() {
		return lineStartInMillisecond;
	}
	public void setLineStartInMillisecond(int lineStartInMillisecond) {
		this.lineStartInMillisecond = lineStartInMillisecond;
	}
	public int getLineEndInMillisecond() {
		return lineEndInMillisecond;
	}
	public void setLineEndInMillisecond(int lineEndInMillisecond) {
		this.lineEndInMillisecond = lineEndInMillisecond;
	}
	public String getLine() {
		return line;
	}
	public void setLine(String line) {
		this.line = line;
	}
	
}
