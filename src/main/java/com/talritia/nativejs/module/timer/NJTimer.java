/*
 * Drives JavaScript timers from a dedicated thread. The thread posts work to the njs handler,
 * where native code fires due timers and reports the next fire time; the thread then sleeps until
 * that time. start launches the thread and blocks until it is ready. pause, resume and reset steer
 * it through flags and mutexes, and native code calls onUpdateTimer_native to wake it when timers
 * change. An outer loop waits for timers to exist, an inner loop fires and sleeps, and a negative
 * next time sends control back to the outer wait.
 */
package com.talritia.nativejs.module.timer;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.util.DebugUtil;
import com.talritia.util.Mutex;

public class NJTimer extends NJModule {

	public NJTimer() {
		setNativePtr(nativeConstructor());
	}

	@Override
	public void installTo(NativeJS.JSContext ctx) {
		nativeInstallTo(getNativePtr(), ctx.getNativePtr());
	}

	@Override
	public void initJs(NativeJS.JSContext ctx) {
		nativeInitJs(getNativePtr(), ctx.getNativePtr());
	}

	private TimerThread timerThread = null;


	@Override
	public void start(){
		timerThread = new TimerThread();
		timerThread.setName("Timer");
		// runMutex is locked before the thread starts, and the thread must take it to notify. The
		// ready signal therefore cannot arrive before waitDebug releases the lock.
		synchronized(timerThread.runMutex){

			timerThread.start();
			// timer が起動し終わるのを待機
			timerThread.runMutex.waitDebug();
		} 
	}

	@Override
	public void reset() {
		nativeReset(getNativePtr());
		// Native timers are cleared first, then the thread is told to exit and every wait it may
		// be in is woken.
		timerThread.exitTimer();
	}
	
	@Override
	public void pause(){
		// Only a flag is set here. The thread sees it at the top of its inner loop, so a firing or
		// sleep already in progress finishes first.
		timerThread.pauseTimer();
	}
	
	@Override
	public void resume(){
		timerThread.resumeTimer();
	}
	
	@Override
	public void destroy(){ }


	// native methods
	private native void nativeInstallTo(int ptr, int ctxPtr);
	private native void nativeInitJs(int ptr, int ctxPtr);
	private native void nativeReset(int ptr);
	private native int nativeConstructor();

	private native long nativeFireAndGetNextFireTime(int ptr);

	private native void nativeOffsetNextFire(int ptr, long t);


	private void offsetNextFire(long t){
		nativeOffsetNextFire(getNativePtr(), t);
	}

	private long fireAndGetNextFireTime(){
		return nativeFireAndGetNextFireTime(getNativePtr());
	}

	protected class TimerThread extends Thread {
		protected  boolean exitFlag = false;
		protected boolean pauseFlag = false;

		protected Mutex runMutex = new Mutex("run");
		protected Mutex timerMutex = new Mutex("timer");
		protected Mutex pauseMutex = new Mutex("pause");
		protected Mutex executeMutex = new Mutex("execute");
		protected Mutex existsMutex = new Mutex("exists"); 


		/**
		 * Every mutex the thread can wait on is notified except runMutex, on which only start
		 * waits.
		 */
		public void exitTimer(){
			if(exitFlag) return;
			exitFlag = true;

			synchronized(pauseMutex) {
				pauseMutex.notifyAllDebug();
			}
			synchronized(existsMutex) {
				existsMutex.notifyAllDebug();
			}
			synchronized(executeMutex){
				executeMutex.notifyAllDebug();
			}
			synchronized(timerMutex){
				timerMutex.notifyAllDebug();
			}
		}

		public void pauseTimer(){
			if(exitFlag) return;
			if(pauseFlag) return;
			pauseFlag = true;
		}
		
		public void resumeTimer(){
			if(exitFlag) return;
			if(!pauseFlag) return;
			
			pauseFlag = false;
			synchronized(pauseMutex) {
				pauseMutex.notifyAllDebug();
			}
		}

		protected long nextFireTime;
		public boolean tmpFiredFlag;

		public void run(){
			while (!exitFlag) {

				// Holding existsMutex while signalling readiness means an update notify from
				// onUpdateTimer_native blocks until this thread is actually waiting, so it cannot
				// be lost.
				synchronized(existsMutex) {

					// runMutex notify
					synchronized(runMutex) {
						runMutex.notifyAllDebug();
					}

					DebugUtil.log("wait for addTimer");
					try {
						// wait for Timer addition, unless an exit came after the loop's check
						if(!exitFlag) existsMutex.waitDebug();
					} catch (Exception e) {
						DebugUtil.log(e.getStackTrace().toString());
					}
				}


				while (!exitFlag) {

					if(pauseFlag){
						long startPauseTime = System.currentTimeMillis();

						synchronized(pauseMutex){
							try {
								// Checked again under the lock: a resume or exit that came after the
								// check above has already notified, so waiting would never end.
								if(pauseFlag && !exitFlag) pauseMutex.waitDebug();
							} catch (Exception e) {
								DebugUtil.log(e.getStackTrace().toString());
							}
						}
						// The paused span pushes every pending fire time back. For example, a 1500
						// ms pause delays a timer due in 200 ms until 1700 ms after resume.
						long pauseTime = System.currentTimeMillis() - startPauseTime;
						offsetNextFire(pauseTime);
					}

					// Reset before each round so that a wake without a firing, such as exitTimer
					// notifying executeMutex, reads as negative and leaves the inner loop.
					nextFireTime = -1;
					tmpFiredFlag = false;

					// The posted runnable needs executeMutex too, so it cannot notify before this
					// thread reaches waitDebug and releases the lock.
					synchronized (executeMutex) {
						njs.getHandler().post(new Runnable() {
							@Override
							public void run() {
								synchronized (executeMutex) {
									nextFireTime = fireAndGetNextFireTime();
									tmpFiredFlag = true;
									executeMutex.notifyAllDebug();
								}
							}
						});
						try {
							executeMutex.waitDebug();
						} catch (Exception e) {
							DebugUtil.log(e.getStackTrace().toString());
						}
					}

					// A negative time means native code has nothing scheduled, so the thread goes
					// back to waiting on existsMutex.
					if(nextFireTime < 0){
						DebugUtil.log("nextFireTime<=0 break "); 
						break;
					}


					long curr = System.currentTimeMillis();
					// For example, a nextFireTime of 10000 at curr 9400 gives a 600 ms wait. A
					// time already past skips the wait and fires at once.
					long waitTime = nextFireTime - curr;

					if (waitTime > 0) {
						synchronized (timerMutex) {
							try {
								// exitTimer and a timer update notify timerMutex to cut this wait short.
								timerMutex.waitDebug(waitTime);
							} catch (Exception e) {
								DebugUtil.log(e.getStackTrace().toString());
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Called from native when timers change. The wake is posted to the njs handler. It only takes
	 * effect if the thread is waiting on existsMutex, or on timerMutex until its next fire time
	 * (which a new, earlier timer changes), at that moment.
	 */
	public void onUpdateTimer_native() {
		njs.getHandler().post(new Runnable() {
			@Override
			public void run() {
				synchronized (timerThread.existsMutex) {
					timerThread.existsMutex.notifyAllDebug();
				}
				synchronized (timerThread.timerMutex) {
					timerThread.timerMutex.notifyAllDebug();
				}
			}
		});
	}

}
