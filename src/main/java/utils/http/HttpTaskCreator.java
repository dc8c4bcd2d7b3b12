/*
 * Factory interface whose implementations supply an HttpAsyncTask to run.
 */
package utils.http;

public interface HttpTaskCreator {
	HttpAsyncTask createTask();
}
