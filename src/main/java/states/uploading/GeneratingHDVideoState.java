/*
 * Constant answers for an uploading state that allows only cancel and shows the progress bar. Its
 * flags match GeneratingVideoState and UploadingStartedState, and only its text differs.
 */
package states.uploading;

import android.content.Context;

import com.cylerix.client.R;

public class GeneratingHDVideoState implements UploadingState 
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
		return true;
	}
	
	@Override
	public boolean enableProgressBar() 
	{
		return true;
	}
	
	@Override
	public String getString(Context aContext)
	{
		return aContext.getString(R.string.StringGeneratingHDVideoState);
	}

}
