/*
 * Contract for each recording state: eight boolean flags for the operations, timers, progress bar
 * and sound checkbox, plus a text looked up through a Context.
 */
package states.recording;

import android.content.Context;

public interface RecordingState 
{
	public boolean enableStartOperation();

	public boolean enableStopOperation();

	public boolean enableCancelOperation();
	
	public boolean enableProgressBar();
	
	public boolean enableRecordingTimer();

	public boolean enableBlinkingTimer();
	
	public boolean enableDistanceTimer();
	
	public boolean enableCheckboxWithSound();
	
	public String getString(Context aContext);
}
