/*
 * Callbacks by which DeleteVideo reports loading, a deleted video's id, or an error.
 */
package com.cylerix.client;

public interface DeleteVideoEvents
{
	public void DeleteVideoEvents_showError(String error, String url);
	
	public void DeleteVideoEvents_onVideoDeleted(String videoId);
	
	public void DeleteVideoEvents_onLoading(boolean aLoading);
}
