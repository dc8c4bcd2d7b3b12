package utils.task;

import android.content.Context;

import com.cylerix.client.MainActivity;
import com.cylerix.dialogs.UserDetails;

import org.json.JSONObject;

import utils.http.HttpToStringTask;

/**
 * Get user's video list and store it in local file
 */
public class GetMyVideosInBG extends HttpToStringTask
{
	private Context iContext;

	
	public GetMyVideosInBG(Context aContext)
	{
		iContext = aContext;
		// The ticket is read once here, so a later login needs a new instance.
		String url = "https://app.videoservice.example/GetMyVideos?ticket=<ticket>";		
		url = url.replace("<ticket>", UserDetails.loadUserTicket(aContext));
		Url = url;
	}

	
	@Override
	protected void onResponseString(String aData) throws Throwable
	{
		// Only a parseable JSON object reaches the file; on a parse or write failure the previous
		// file is kept.
		super.onResponseString(aData);
		
		//If we reach here then the response is valid
		try
		{
			//Try to convert to JSONObject
			new JSONObject(aData);
			
			//If we are here, then the conversion does not raise an exception so we can assume it valid JSON
			//Write to local file
			MainActivity.setVideosDataFile(iContext, aData);
			
		} catch (Throwable th)
		{
			//Data is not valid JSON - ignore it
		}
	}
}
