/*
 * Turns the response text into a boolean for onResponseBoolean; only "true", in any letter case,
 * gives true.
 */
package utils.http;

public class HttpToBooleanTask extends HttpToStringTask {
	@Override
	protected void onResponseString(String aData) throws Throwable {
		super.onResponseString(aData);
		boolean b= Boolean.parseBoolean(aData);
		onResponseBoolean(b);
	}

	protected void onResponseBoolean(boolean aValue) throws Throwable {

	}
}
