/*
 * Requests a site's data by GET, putting the site id into the URL template; its response and error
 * hooks add nothing beyond the base class.
 */
package utils.http;

public class MyCallSample extends HttpToStringTask {

	public MyCallSample(String aSiteId) {
		String url = "https://api.example/GetSiteData?site_id=<site-id>";
		url = url.replace("<site-id>", aSiteId);
		this.Url = url;
	}

	@Override
	protected void onResponseString(String aData) throws Throwable {

	}

	@Override
	protected void onLoading(boolean aLoading) {
		super.onLoading(aLoading);

	}

	@Override
	protected void onHttpError(int aHttpCode, String aHttpMessage) {
		super.onHttpError(aHttpCode, aHttpMessage);
	}
}
