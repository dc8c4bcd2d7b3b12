/*
 * Constant answers for the state in which a recording can be started: start and the sound checkbox
 * report true, while stop, cancel, the progress bar and all three timers report false.
 */
package states.recording;

import android.content.Context;

public class RecordingIdelState implements RecordingState 
{

	@Override
	public boolean enableStartOperation() 
	{
		return true;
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
	public boolean enableProgressBar() 
	{
		return false;
	}
	
	@Override
	public boolean enableCheckboxWithSound() 
	{
		return true;
	}
	
	/**
	 * Returns an empty string without reading the Context, so this state shows no text even when
	 * the Context is null.
	 */
	@Override
	public String getString(Context aContext)
	{
		return "";
	}

	@Override
	public boolean enableBlinkingTimer() 
	{
		return false;
	}
	
	@Override
	public boolean enableRecordingTimer() 
	{
		return false;
	}

	@Override
	public boolean enableDistanceTimer() 
	{
		return false;
	}

}
