package com.elrario.sdk.parser;

/** This interface is implemented by classes that contain information of the elapsed time. */
public interface TimedMatch extends IMatchResult
{
    /** Returns the elapsed time from the start. */
	public long getElapstedTimeFromStart();
	
	/** Returns the index of the matched segment. */
	public int getSegment();
	
	/** Sets the elapsed time from the start. */
	public void setElapstedTimeFromStart(long elapstedTimeFromStart);
}
