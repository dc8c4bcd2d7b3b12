/*
 * Constant answers for an uploading state that allows only the other operation. Its flags match
 * GeneratingVideoFailureState, and only its string resource differs.
 */
package states.uploading;

import android.content.Context;

import com.cylerix.client.R;

public class UploadingInBGState implements UploadingState 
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
		return aContext.getString(R.string.StringUploadingStateInBG);
	}


}
