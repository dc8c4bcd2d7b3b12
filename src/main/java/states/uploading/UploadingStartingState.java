/*
 * Constant answers for an uploading state that shows only the progress bar. Other, send and cancel
 * all report false, and its text is read from a resource.
 */
package states.uploading;

import android.content.Context;

import com.cylerix.client.R;

public class UploadingStartingState implements UploadingState 
{

	@Override
	public boolean enableOtherOperation() 
	{
		return false;
	}

	@Override
	public boolean enableSendOperation() 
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
		return true;
	}
	
	@Override
	public String getString(Context aContext)
	{
		return aContext.getString(R.string.StringUploadingStateStarting);
	}
}
