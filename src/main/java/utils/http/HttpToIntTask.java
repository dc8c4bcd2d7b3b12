/*
 * Parses the response text as a decimal int for onResponseInt; non-numeric text makes parseInt
 * throw NumberFormatException.
 */
package utils.http;

public class HttpToIntTask extends HttpToStringTask{
	@Override
	protected void onResponseString(String aData) throws Throwable {
		super.onResponseString(aData);
		int i=Integer.parseInt(aData);
		onResponseInt(i);
	}
	
	protected void onResponseInt(int aData) throws Throwable {
		
	}
}
