/*
 * Constant answers for an uploading state that allows only the other operation. Send and cancel
 * are off and the progress bar is hidden; its text comes from a string resource.
 */
package states.uploading;

import android.content.Context;

import com.cylerix.client.R;

public class GeneratingVideoFailureState implements UploadingState 
{

	@Override
	public boolean enableOtherOperation() 
	{
		return true;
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
		return false;
	}
	

	@Override
	public String getString(Context aContext)
	{
		return aContext.getString(R.string.StringGeneratingVideoFailureState);
	}


}
