/*
 * Constant answers for an uploading state that shows only the progress bar. Other, send and cancel
 * all report false, and its flags match UploadingStartingState.
 */
package states.uploading;

import android.content.Context;

import com.cylerix.client.R;

public class UploadingCancelingState implements UploadingState 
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
		return aContext.getString(R.string.StringUploadingStateCancling);
	}

}
