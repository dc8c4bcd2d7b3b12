/*
 * Constant answers for a waiting state that offers stop but not start or cancel. The blinking and
 * distance timers report true, while the recording timer, progress bar and sound checkbox report
 * false.
 */
package states.recording;

import android.content.Context;

import com.cylerix.client.R;

public class RecordingWaitingToGetInTrackState implements RecordingState 
{

	@Override
	public boolean enableStartOperation() 
	{
		return false;
	}

	@Override
	public boolean enableStopOperation() 
	{
		return true;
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
		return true;
	}

	@Override
	public boolean enableDistanceTimer() 
	{
		return true;
	}

	/**
	 * Unlike RecordingWaitingForSignalState, this waiting state hides the progress bar and offers
	 * stop instead of cancel.
	 */
	@Override
	public boolean enableProgressBar() 
	{
		return false;
	}
	
	@Override
	public boolean enableCheckboxWithSound() 
	{
		return false;
	}
	
	@Override
	public String getString(Context aContext)
	{
		return aContext.getString(R.string.RecordingWaitingToGetInTrackState);
	}

}
