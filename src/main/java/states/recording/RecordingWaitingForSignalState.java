/*
 * Constant answers for a state in which only cancel is offered, shown with the blinking timer and
 * the progress bar. Start, stop, the recording and distance timers and the sound checkbox report
 * false.
 */
package states.recording;

import android.content.Context;

import com.cylerix.client.R;

public class RecordingWaitingForSignalState implements RecordingState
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
		return true;
	}
	
	@Override
	public boolean enableRecordingTimer() 
	{
		return false;
	}

	@Override
	public boolean enableBlinkingTimer() 
	{
		return true;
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
		return aContext.getString(R.string.StringRecordingWaitingForSignalState);
	}

}
