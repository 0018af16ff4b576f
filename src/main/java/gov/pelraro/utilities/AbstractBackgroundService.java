package gov.pelraro.utilities;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

/**
 * This base service implements a background service that also contains a message queue Handler. It should be
 * used when a service has background work it needs to do (e.g., writing Intents to a file buffer) but needs
 * to ensure that it can still handle service callbacks in an orderly manner.
 */
abstract public class AbstractBackgroundService extends Service {
	private static final boolean D = false;
    private static final String TAG = "BackgroundService";
    
    // A few static fields to help track the background threads/handlers by name.
    private static long SERVICE_COUNT = 1;
    protected final String name;
	
	// The handler is set on the background thread before onCreate() returns.
	protected Handler handler;
	protected Thread looperThread;
	
	// Convenience handler for doing work on the service's original thread.
	protected Handler foreground;
	
	public AbstractBackgroundService(String name) {
		this.name = name;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		
		// Handler bound to the thread that created the service.
		foreground = new Handler();

        // Launch the background thread that owns the looper and the message handler.
        final CountDownLatch startSignal = new CountDownLatch(1);
        // The thread prepares its own Looper, so every message sent to handler runs off the
        // service's thread, and onInitializeHandler is called on that new thread, not on the
        // caller. Each service created in this process gets a distinct thread name suffix from
        // SERVICE_COUNT.
        looperThread = new Thread(new Runnable() {
        	@Override public void run() {
	            Looper.prepare();
	            
	            // Give the implementation a chance to handle messages.
	            handler = new Handler(onInitializeHandler());
	            
	            // Let the foreground thread know we're finished with initialization.
	            startSignal.countDown();
	            
	            // Wait for a message to come in. 
	            Looper.loop();
            }
        }, "background-service-" + name + "-" + SERVICE_COUNT++);
        looperThread.start();
        
        // We don't want any messages launching into this service before it is ready to deal with them -- wait.
        try {
			// onCreate blocks until handler is assigned, so code running after onCreate never sees
			// a null handler.
			startSignal.await();
		} catch (InterruptedException e) {
			// onCreate cannot throw checked exceptions, so an interrupted wait surfaces as an
			// unchecked CancellationException.
			throw new CancellationException(e.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {
		// Alert the implementation that it should stop handling messages immediately.
        onStopHandler();
        
        // ...but there is no longer any reason to hold on to the thread...
        if (looperThread == Thread.currentThread()) {
        	// A thread cannot interrupt and join itself, so onDestroy must run on a thread other
        	// than the looper thread.
        	throw new IllegalStateException();
        }
        try {
            looperThread.interrupt();
            // Waits at most 30 ms. A thread still running after that is only logged and is left to
            // finish on its own.
            looperThread.join(30);
            
            // If the thread is still running, it is blocking on something.
            if (looperThread.isAlive()) {
                Log.w(TAG, "Background service is being pokey: " + name);
            }
        }
        catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while shutting down: " + name);
            
            // Restore the interrupt status.
            Thread.currentThread().interrupt();
        }
        
		super.onDestroy();
	}

	@Override // Unsupported.
	public IBinder onBind(Intent intent) {
		return null;
	}

    /**
     * Callback that is invoked when the service is created, inside the context of the inner thread. This
     * method returns the Handler.Callback that will be used when sending messages to that thread.
     */
    protected abstract Handler.Callback onInitializeHandler();

    /**
     * Stop all pending operations on this service. This method is called at the start of onDestroy(), before the
     * background thread is interrupted.
     */
    protected abstract void onStopHandler();
    
    /**
     * Runs a bit of work synchronously in the foreground thread: this method will not return until the work item
     * has completed. DO NOT send any messages back to the background thread and wait for them -- that WILL result
     * in deadlock.
     * 
     * DO NOT call this method on the foreground thread. IT WILL DEADLOCK.
     * 
     * Since this work goes into the foreground message queue, it may not get done for a while.
     */
    protected void runInForegroundNow(final Runnable runnable) throws InterruptedException {
    	final CountDownLatch latch = new CountDownLatch(1);
    	foreground.post(new Runnable() {
    		@Override public void run() {
    			try {
    				runnable.run();
    			}
    			finally {
    				// Counting down in finally releases the waiting caller even when the runnable
    				// throws. That exception propagates on the foreground thread, not to the
    				// caller.
    				latch.countDown();
    			}
    		}
    	});
    	// Blocks until the posted work has run, however long the foreground queue takes to reach
    	// it.
    	latch.await();
    }
}
