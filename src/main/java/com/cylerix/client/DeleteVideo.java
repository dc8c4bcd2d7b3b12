/*
 * Sends a delete request for one video, authorized by the user's stored ticket, and turns the
 * outcome into calls on a DeleteVideoEvents listener. The constructor fills in the request URL and
 * installs an UnauthorizedTicketHandler that is given this object as its task creator, so the
 * handler can get fresh copies through createTask.
 */
package com.cylerix.client;

import android.content.Context;

import com.cylerix.client.objects.UnauthorizedTicketHandler;
import com.cylerix.dialogs.UserDetails;

import utils.http.HttpAsyncTask;
import utils.http.HttpTaskCreator;
import utils.http.HttpToBooleanTask;

public class DeleteVideo extends HttpToBooleanTask implements HttpTaskCreator
{
	private static Context iContext;
	private String iVideoId;
	
	DeleteVideoEvents iListener;
	
	public DeleteVideo(Context aContext, String aVideoId, DeleteVideoEvents aListener)
	{
		iContext = aContext;
		iVideoId = aVideoId;
		iListener = aListener;
		String url = "https://api.clipstore.example/DeleteVideo?ticket=<ticket>&rec_id=<video-id>"; 
		// Both placeholders are filled with String.replace, which throws NullPointerException if
		// the loaded ticket or the video id is null.
		url = url.replace("<ticket>", UserDetails.loadUserTicket(iContext)).replace("<video-id>", aVideoId);
		Url = url;
		
		setHttpErrorHandler(new UnauthorizedTicketHandler(iContext, this));
	}

	@Override
	public HttpAsyncTask createTask() {
		// Returns a new, unstarted task with the same arguments rather than this one, and that new
		// instance rebuilds the URL with the ticket loaded at that moment.
		HttpAsyncTask task = new DeleteVideo(iContext, iVideoId, iListener);
		return task;
	}
	
	@Override
	protected void onResponseBoolean(boolean success) throws Throwable 
	{
		if (success)
		{
			iListener.DeleteVideoEvents_onVideoDeleted(iVideoId);
		}
		else
		{
			iListener.DeleteVideoEvents_showError(iContext.getString(R.string.error_delete_video), "");
		}
	}
	
	@Override
	protected void onError(Throwable ex) 
	{
		super.onError(ex);
		iListener.DeleteVideoEvents_showError("Error: " + ex.toString(), "");
	}
	@Override
	protected void onHttpError(int aHttpCode, String aHttpMessage) 
	{
		super.onHttpError(aHttpCode, aHttpMessage);
		iListener.DeleteVideoEvents_showError("Http Error " + aHttpCode + " - " + aHttpMessage, "");
	}
	

	@Override
	protected void onLoading(boolean aLoading)
	{
		iListener.DeleteVideoEvents_onLoading(aLoading);
	}

}
