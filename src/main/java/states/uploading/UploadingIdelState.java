/*
 * Constant answers for an uploading state that allows both the other and the send operations.
 * Cancel is off and the progress bar is hidden; its text comes from a resource.
 */
package states.uploading;

import android.content.Context;

import com.cylerix.client.R;

public class UploadingIdelState implements UploadingState 
{

	@Override
	public boolean enableOtherOperation() 
	{
		return true;
	}

	@Override
	public boolean enableSendOperation() 
	{
		return true;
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
	public String getString(Context aContext)
	{
		return aContext.getString(R.string.StringUploadingStateIdel);
	}

}
