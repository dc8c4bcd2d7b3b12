/*
 * Constant answers for the state in which a running recording can be stopped or cancelled: the
 * recording timer and progress bar are on, while start, the blinking and distance timers and the
 * sound checkbox are off.
 */
package states.recording;

import android.content.Context;

import com.cylerix.client.R;

public class RecordingStartedState implements RecordingState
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
		return true;
	}
	
	@Override
	public boolean enableRecordingTimer() 
	{
		return true;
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
	 * The text is read from a string resource, so the Context must not be null and the text
	 * follows the app's resources for the device locale.
	 */
	@Override
	public String getString(Context aContext)
	{
		return aContext.getString(R.string.StringRecordingStartedState);
	}
}
