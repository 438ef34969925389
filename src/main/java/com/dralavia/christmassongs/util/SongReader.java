package com.dralavia.christmassongs.util;

import android.content.Context;
import android.util.Log;

import com.dralavia.christmassongs.model.Lyrics;
import com.dralavia.christmassongs.model.Slide;
import com.dralavia.christmassongs.model.Slides;
import com.dralavia.christmassongs.model.SongMetaData;
import com.dralavia.christmassongs.model.TimedLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SongReader {

	private int levelWidth;
	private int levelHeight;
	private Context context;
	
	/**
	 * Returns null if either asset file cannot be opened or read; index 3 reads songs/3/lyrics.txt
	 * and songs/3/slideshow.txt.
	 */
	public static SongMetaData readSong(Context context, int index)
	{
		String songPath="songs/";
		songPath+=index;
		songPath+="/";
		songPath+="lyrics.txt";
		Log.i("Path = ", songPath);
		InputStreamReader stream = null;
		try {
			stream = new InputStreamReader(context.getAssets().open(songPath));
		} catch (IOException e) {
			Log.i("Path = ", songPath);

			e.printStackTrace();
			return null;
		}
					
		BufferedReader buffer=new BufferedReader(stream);
		Lyrics lyrics = new Lyrics();
		
	    String line = null;
		try {
			// each lyric line is followed by a line with "start end" in seconds
			while (true){
				line = buffer.readLine();
				if(line == null) 
					break;
                Log.i("Line = ", line);
                // A last line with no timing line, such as a trailing blank line, ends the
                // lyrics; malformed numbers throw NumberFormatException.
                String timingLine = buffer.readLine();
                if(timingLine == null)
                    break;
                String[] timing = timingLine.split(" ");

                // "12.5 13.75" becomes 12500 and 13750 milliseconds, truncated.
                int lineStart = (int) (Double.parseDouble(timing[0]) * 1000);
                int lineEnd = (int) (Double.parseDouble(timing[1]) * 1000);
                TimedLine timedLine = new TimedLine(lineStart, lineEnd, line);
                lyrics.addTimedLine(timedLine);	
			}
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	
		String slidePath="songs/";
		slidePath+=index;
		slidePath+="/";
		slidePath+="slideshow.txt";
		Log.i("Path = ", slidePath);
 		try {
			stream = new InputStreamReader(context.getAssets().open(slidePath));
		} catch (IOException e) {
			Log.i("slidesPath = ", slidePath);
			e.printStackTrace();
			return null;
		}
				
		 buffer=new BufferedReader(stream);
		Slides slides = new Slides();
				
	    line = null;
	    
	    
		try {
			// each slide name is followed by a line with its start time in seconds
			while (true)
				{
 				line = buffer.readLine();
				if(line == null) 
					break;
 				String slideName = line;
				Log.i("slideName = ", slideName);

 				String slideTiming = buffer.readLine();
				// A last line with no timing line ends the slides.
				if(slideTiming == null)
					break;
				Log.i("timing = ", slideTiming);
 				// "3.2" becomes 3200 milliseconds; a bad number throws.
 				int slideStart = (int)(Double.parseDouble(slideTiming)*1000);
				Slide currentSlide = new Slide(slideStart,slideName);
				slides.addSlide(currentSlide);
 				}
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	    // The folder index doubles as the one-based position in the songIDS list.
		return new SongMetaData(lyrics, slides, index);
	}
	
}
