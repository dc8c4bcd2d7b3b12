/*
 * Runs generated async tasks on a fixed-rate timer. On each tick, the Timer's own thread checks
 * whether the last task is still running. If it is not, the tick posts a job to the UI handler
 * that asks the generator for a new task and starts it on the thread pool.
 */
package utils.task;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class AsyncTaskScheduler 
{
	protected final static String TAG = AsyncTaskScheduler.class.getSimpleName();
	protected static final boolean DBG = false;
	
	private TaskGenerator iTaskGenerator;
	private Handler iUIHandler;
	private Timer iTimer;
	private AsyncTask<?, ?, ?> iTask;
	

	public interface TaskGenerator
	{
		public AsyncTask<?,?,?> generateTask();
	}
	
	
	public AsyncTaskScheduler(Handler aUIHandler, TaskGenerator aTaskGenerator)
	{
		iUIHandler = aUIHandler;
		iTaskGenerator = aTaskGenerator;
	}
	
	
	/**
	 * Schedule a task
	 * 
	 * @param aDelay
	 * @param aPeriod
	 */
	public void scheduleAtFixedRate(long aDelay, long aPeriod)
	{		
		// Cancels any existing timer so that rescheduling replaces it instead of adding a second
		// one; a task already running is left to finish.
		stop(false);

		if (iTimer==null)
		{
			//If timer is not active yet - start it
			iTimer = new Timer();			
			iTimer.scheduleAtFixedRate(new MyTimerTask(), aDelay, aPeriod);
		}			
	}

	
	/**
	 * stop scheduled tasks
	 */
	public void stop(boolean aAndCancelTask)
	{
		if (aAndCancelTask && iTask!=null)
		{
			iTask.cancel(false);
			iTask = null;
		}			

		if (iTimer!=null)
		{
			iTimer.cancel();
			iTimer = null;			
		}
	}
	
	/**
	 * Handel the timer tick event
	 */
	private class MyTimerTask extends TimerTask
	{
		@Override
		public void run() 
		{
			// A task that is PENDING or FINISHED counts as idle, so ticks are skipped only while
			// one is RUNNING.
			if (iTask==null || iTask.getStatus() !=  AsyncTask.Status.RUNNING)
			{
				//Create asyncronic part at the UI thread
				iUIHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						// If the generator returns null, nothing runs on this tick.
						iTask = iTaskGenerator.generateTask();
						if (iTask!=null)
						{
							iTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
						}
					}
				});
			}
		}		
	}	
}
