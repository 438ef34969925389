/*
 * Stores timed lyric lines in the order added and finds the current and next line for a playback
 * time in milliseconds; each lookup takes the first match, so lines must be added in time order.
 */
package com.dralavia.christmassongs.model;

import java.util.ArrayList;

public class Lyrics {

	private ArrayList<TimedLine> wordLines;
	
	public Lyrics()
	{
		wordLines = new ArrayList<TimedLine>();
	}
	public void addTimedLine(TimedLine line)
	{
		wordLines.add(line);
	}
	public String getTextForTime(int time)
	{
		for(TimedLine timedLine: wordLines)
			if(timedLine.mustBeShown(time))
				return timedLine.getLine();
		
		return null;
		
	}
	public String getTextForNextTime(int time)
	{
		int wordLinesSize = wordLines.size();
		
		for(int index = 0; index < wordLinesSize; index++)
			if(wordLines.get(index).compareTiming(time) <= 0)
			{
				if (wordLines.get(index).compareTiming(time) == 0) {
					if(index == wordLinesSize - 1)
						return null;
	               return wordLines.get(index + 1).getLine();
				  }
				  else if(wordLines.get(index).compareTiming(time) < 0)
				  {
					  return wordLines.get(index).getLine();
				  }
			}
		
		return null;
		
	}
	
}
