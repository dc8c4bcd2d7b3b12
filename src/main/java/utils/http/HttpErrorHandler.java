package utils.http;

/**
 * Returning true stops HttpAsyncTask from calling its own onHttpError for that response.
 */
public interface HttpErrorHandler {
	/**
	 * Just receives the http error
	 * 
	 * @param aHttpTask
	 * @param aHttpErrorCode
	 * @param aHttpErrorMessage
	 * @return true if the error is handled already, otherwise will receives the error also to the http task
	 */
	public boolean onHttpError(HttpAsyncTask aHttpTask, int aHttpErrorCode, String aHttpErrorMessage);
}
