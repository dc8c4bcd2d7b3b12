/*
 * Contract for each uploading state: four boolean flags, for other, send, cancel and the progress
 * bar, plus a text looked up through a Context.
 */
package states.uploading;

import android.content.Context;

public interface UploadingState 
{
	public boolean enableOtherOperation();

	public boolean enableSendOperation();

	public boolean enableCancelOperation();
	
	public boolean enableProgressBar();
	
	public String getString(Context aContext);
}
