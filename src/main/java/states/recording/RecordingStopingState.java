/*
 * Constant answers for a state that blocks every operation and shows only the progress bar. Its
 * flags match RecordingStartingState exactly, and the two differ only in the string resource they
 * return.
 */
package states.recording;

import android.content.Context;

import com.cylerix.client.R;

public class RecordingStopingState implements RecordingState
{

	@Override
	public boolean enableStartOperation() 
	{
		return false;
	}

	@Override
	public boolean enableStopOperation() 
	{
		return false;
	}

	@Override
	public boolean enableCancelOperation() 
	{
		return false;
	}
	
	@Override
	public boolean enableRecordingTimer() 
	{
		return false;
	}

	@Override
	public boolean enableBlinkingTimer() 
	{
		return false;
	}
	
	@Override
	public boolean enableDistanceTimer() 
	{
		return false;
	}
	
	@Override
	public boolean enableProgressBar() 
	{
		return true;
	}
	
	@Override
	public boolean enableCheckboxWithSound() 
	{
		return false;
	}

	/**
	 * The text comes from a string resource through the Context, so a null Context throws here.
	 */
	@Override
	public String getString(Context aContext)
	{
		return aContext.getString(R.string.StringRecordingStopingState);
	}
}
