/*
 * Constant answers for a state that blocks every operation. Start, stop, cancel, all three timers
 * and the sound checkbox report false, and only the progress bar reports true.
 */
package states.recording;

import android.content.Context;

import com.cylerix.client.R;

public class RecordingStartingState implements RecordingState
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
		return aContext.getString(R.string.StringRecordingStartingState);
	}
}
