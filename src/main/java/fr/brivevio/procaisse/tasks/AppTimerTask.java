/*
 * A singleton TimerTask fires every second on its own java.util.Timer and hands each tick to the
 * currently registered AppTimerRunnable; registering another runnable through getInstance
 * finalizes the previous one. It also tracks user inactivity: with unlock mode enabled,
 * attachListenerActivity installs a global AWT listener that records the time of each mouse or key
 * event. shouldCloseAppView and shouldCloseBorne compare the idle time with the configured or
 * default timeout, adding conditions from AppLocal. setModeUnlockEnabled(true) must come before
 * attachListenerActivity, otherwise no listener is installed.
 */
package fr.brivevio.procaisse.tasks;

import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.util.ProLogger;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The type App timer task.
 */
public class AppTimerTask extends TimerTask {
    private static AppTimerTask mInstance = null;

    /**
     * The constructor schedules this task on it at once, so ticks can start before any runnable is
     * set; run checks for null.
     */
    private Timer currentTimeTimer = null;
    private AppTimerRunnable timerRunnable = null;
	
	/**
	 * MOUSE_EVENT_MASK covers clicks, presses, releases, enter and exit but not motion, so moving
	 * the mouse alone does not reset idle time.
	 */
	private final long EVENT_ACTIVITY_MASK = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK;
	/**
	 * 5 * 60 * 1000 = 300000 ms, used whenever timeout_inactivity is not positive.
	 */
	private final long DEFAULT_TIMEOUT_INACTIVITY = 5 * 60 * 1000;
	/**
	 * Set at construction, so idle time counts from startup until the first recorded event.
	 */
	private long lastTimeUserActiviy;
    private AWTEventListener mAwtEventListener;
    private Boolean isModeUnlockEnabled = false;
    private long timeout_inactivity = 0;
    

    private AppTimerTask() {
        currentTimeTimer = new Timer("Timer Task (AppTimerTask)- " + System.currentTimeMillis());
        // Delay 0 and period 1000 ms: first run immediately, then once a second; at fixed rate,
        // late ticks are run in quick succession to catch up.
        currentTimeTimer.scheduleAtFixedRate(this, 0, 1000);
		lastTimeUserActiviy = System.currentTimeMillis();
    }

    private void setAppTimerRunnable(AppTimerRunnable mRunnable) {
        // Passing the runnable already registered also finalizes it before it is set again.
        if (this.timerRunnable != null) {
            this.timerRunnable.doFinalize();
        }
        this.timerRunnable = mRunnable;
    }

    /**
     * Gets instance.
     *
     * @param mRunnable the m runnable
     * @return the instance
     */
    public static AppTimerTask getInstance(AppTimerRunnable mRunnable) {
        if (mInstance == null) {
            mInstance = new AppTimerTask();
        }
        mInstance.setAppTimerRunnable(mRunnable);
        return mInstance;
    }


    /**
     * Attach listener activity.
     */
    public void attachListenerActivity() {
        // Installs at most one listener; turning the mode off later leaves it in place, but both
        // should-close checks also require the mode.
        if(isModeUnlockEnabled && mAwtEventListener == null){
            mAwtEventListener = new AWTEventListener() {
                @Override
                public void eventDispatched(AWTEvent e) {
                    lastTimeUserActiviy=System.currentTimeMillis();

                }
            };
            Toolkit.getDefaultToolkit().addAWTEventListener(mAwtEventListener, EVENT_ACTIVITY_MASK);
        }
    }

    /**
     * Is mode unlock enabled boolean.
     *
     * @return the boolean
     */
    public Boolean isModeUnlockEnabled() {
        return isModeUnlockEnabled;
    }

    /**
     * Sets mode unlock enabled.
     *
     * @param modeUnlockEnabled the mode unlock enabled
     */
    public void setModeUnlockEnabled(Boolean modeUnlockEnabled) {
        isModeUnlockEnabled = modeUnlockEnabled;
    }

    /**
     * Gets last time user activiy.
     *
     * @return the last time user activiy
     */
    public long getLastTimeUserActiviy() {
        return lastTimeUserActiviy;
    }

    /**
     * Sets timeout inactivity.
     *
     * @param timeout_inactivity the timeout inactivity
     */
    public void setTimeoutInactivity(long timeout_inactivity) {
        this.timeout_inactivity = timeout_inactivity;
    }
    /**
     * Gets timeout inactivity.
     *
     * @return the timeout inactivity
     */
    public long getTimeoutInactivity() {
        return timeout_inactivity;
    }

    /**
     * For example, setTimeoutInactivity(60000) gives one minute, while 0 or -1 falls back to
     * 300000.
     */
    private long activeTimeoutInactivity() {
	   	if (this.timeout_inactivity > 0) {
    	    return this.timeout_inactivity;
    	}
        return DEFAULT_TIMEOUT_INACTIVITY;
    }

    /**
     * Should close app view boolean.
     *
     * @return the boolean
     */
    public boolean shouldCloseAppView() {
        // The comparison is strict: with the default, exactly 300000 ms idle gives false and
        // 300001 gives true; a null modeCaisse passes, while "Borne" always gives false.
        if(isModeUnlockEnabled && (System.currentTimeMillis() - lastTimeUserActiviy) > activeTimeoutInactivity()
                && AppLocal.user!= null
                && (AppLocal.modeCaisse == null || !AppLocal.modeCaisse.equals("Borne"))) {
            return true;
        }
        return false;
    }
    /**
     * Should close borne boolean.
     *
     * @return the boolean
     */
    public boolean shouldCloseBorne() {
        // No logged-in-user or mode check here; it stays false while a borne payment is starting
        // or the manager space is loading.
        if(isModeUnlockEnabled && (System.currentTimeMillis() - lastTimeUserActiviy) > activeTimeoutInactivity()
                && !AppLocal.START_PAYMENT_BORNE
                && !AppLocal.LOAD_ESPACE_MANAGER ) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // Runs on the Timer thread; an exception escaping executor ends that thread and stops all
        // later ticks.
        if (timerRunnable != null) {
            timerRunnable.executor();
        }
    }

    /**
     * Force garbage collector.
     */
    public static void forceGarbageCollector(){
        // System.gc and runFinalization only ask the JVM to collect and finalize; the call time is
        // logged first.
        ProLogger.log("AppTimerTask.gc()",new Date());
        System.gc();
        System.runFinalization();
    }
}
