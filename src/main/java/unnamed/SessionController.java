/*
 * Singleton that runs a recording session and listens to the capture, session and keyboard
 * monitors. init checks the platform level, application setup, the background uploader service and
 * two permissions, then registers itself on those monitors and starts capture and session
 * management. startSession applies config gates and cache space, starts the native layer once,
 * event recording and optionally video with a main-looper timeout, then posts pending tasks;
 * stopSession cancels the timeout, flushes events, stops video and, unless paused, starts the log
 * uploader. The paused flag links scheduleShutdown, resume, onStateChange and stopSession.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.appsee.AppseeBackgroundUploader;
import com.appsee.AppseeNativeExtensions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.jcodec.CAVLCWriter;
import org.jcodec.HRDParameters;
import org.jcodec.MathUtil;
import org.jcodec.NIOUtils;
import org.jcodec.VUIParameters;
import org.json.JSONException;

public class SessionController implements CaptureManager.Listener, KeyboardMonitor.StateListener, SessionManager.Listener {
    private static SessionController instance;
    /**
     * Set only after every check in init passes, so an init that returned early can be retried;
     * once set, later init calls only reconfigure capture.
     */
    private boolean initialized = false;
    /**
     * True after scheduleShutdown runs; while true, stopSession skips logcat capture and the log
     * uploader. resume and onStateChange clear it.
     */
    private boolean paused = false;
    /**
     * Makes Session.start and the first native call run once per controller while the config is
     * active; it is never reset.
     */
    private boolean nativeStarted;
    /**
     * Created lazily on the main looper in startSession; stopSession touches it only if it exists.
     */
    private Handler handler;
    /**
     * Posted with a delay by startSession and removed in stopSession; it runs on the main thread.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            SessionController.this.onTimeoutReached();
        }
    };

    public void startSession() {
        Logger.log(HRDParameters.I("") + AppConfig.getInstance().getServerUrl(), 2);
        // Debug mode sets log level 1 and debug logging; stopSession turns only the debug flag
        // back off.
        if (AppConfig.getInstance().getMode() == ErrorLogger.Mode.DEBUG) {
            Logger.setLevel(1);
            Logger.setDebug(true);
        }
        // Both early exits call discardSession, which stops the session manager and removes a
        // partial recording.
        if (!AppConfig.getInstance().getRecordingEnabled()) {
            this.discardSession();
            return;
        }
        if (FileCache.isCacheFull(AppConfig.getInstance().getCacheSize())) {
            Logger.logError(CAVLCWriter.I(""), 2);
            this.discardSession();
            return;
        }
        // The one-time native start is skipped when the config is not active; the second native
        // call runs on every active start.
        if (AppConfig.getInstance().getActive()) {
            if (!this.nativeStarted) {
                Logger.log(HRDParameters.I(""), 1);
                Session.start();
                AppseeNativeExtensions.d();
                this.nativeStarted = true;
            }
            AppseeNativeExtensions.e();
        }
        if (AppConfig.getInstance().getStoreEnabled()) {
            this.writeMetadata();
        }
        WindowReporter.getInstance().reset();
        EventRecorder.getInstance().start();
        // The second screen recorder starts only on a first run.
        if (AppConfig.getInstance().getFirstRun()) {
            ScreenRecorder2.getInstance().start();
        }
        if (AppConfig.getInstance().getVideoEnabled()) {
            // A failure here disables video in the config instead of failing the session, and the
            // timeout is scheduled only if the screen recorder started.
            try {
                ScreenRecorder.getInstance().start();
                AppConfig.getInstance().getPending();
                if (AppConfig.getInstance().getTimeout() > 0) {
                    // The timeout is configured in seconds; for example, 30 becomes 30000 ms for
                    // postDelayed.
                    int timeoutMs = AppConfig.getInstance().getTimeout() * 1000;
                    Logger.log(CAVLCWriter.I("") + timeoutMs, 1);
                    if (this.handler == null) {
                        this.handler = new Handler(Looper.getMainLooper());
                    }
                    this.handler.postDelayed(this.timeoutTask, timeoutMs);
                }
            } catch (Exception e) {
                ErrorLogger.report(e, HRDParameters.I(""));
                AppConfig.getInstance().setVideoEnabled(false);
            }
        }
        // Runs whether or not video started.
        this.uploadPending();
    }

    public void init(String endpoint) throws Exception {
        // A repeated init only reconfigures capture, and only when capture is inactive and no test
        // is running.
        if (this.initialized) {
            Logger.log(HRDParameters.I(""), 2);
            if (!CaptureManager.isActive() && !AppContext.isTestRunning()) {
                CaptureManager.getInstance().configure(CAVLCWriter.I(""));
            }
            return;
        }
        // Below API 8, recording and video are turned off and initialized stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            Logger.log(HRDParameters.I(""), 3);
            AppConfig.getInstance().setVideoEnabled(false);
            AppConfig.getInstance().setRecordingEnabled(false);
            return;
        }
        if (ReflectionUtils.isApplicationClass()) {
            Logger.log(CAVLCWriter.I(""), 3);
            return;
        }
        if (!AppContext.initApplication()) {
            Logger.log(HRDParameters.I(""), 3);
            return;
        }
        if (!this.checkPermissions()) {
            return;
        }
        // Marked before the test check, so under a test with inactive capture the listeners are
        // never registered and later init calls do nothing more.
        this.initialized = true;
        if (!CaptureManager.isActive() && AppContext.isTestRunning()) {
            Logger.log(CAVLCWriter.I(""), 3);
            return;
        }
        AppConfig.getInstance().setEndpoint(endpoint);
        // Listeners are set before the managers start, so their first callbacks already reach this
        // controller.
        SessionManager.getInstance().setListener(this);
        CaptureManager.getInstance().setListener(this);
        KeyboardMonitor.getInstance().setListener(this);
        CaptureManager.getInstance().start();
        SessionManager.getInstance().start();
        TaskExecutor.setPriority(ExecutorPriority.MAIN);
    }

    /**
     * Turns off the video and recording flags, clears cached resources and resets both recorders
     * before syncing settings; the session manager is not stopped here.
     */
    public void shutdown() throws IOException, JSONException {
        Logger.log(HRDParameters.I(""), 2);
        FileCache.createCacheDir();
        ResourceCleaner.clean();
        AppConfig.getInstance().setVideoEnabled(false);
        AppConfig.getInstance().setRecordingEnabled(false);
        EventRecorder.getInstance().reset(false);
        ScreenRecorder.getInstance().reset();
        LogUploader.getInstance().syncSettings();
    }

    private SessionController() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public synchronized static SessionController getInstance() {
        if (instance == null) {
            instance = new SessionController();
        }
        return instance;
    }

    public void stopSession() {
        // Read before the flush so the logcat decision in finally reflects the state on entry.
        boolean started = EventRecorder.getInstance().isStarted();
        if (AppConfig.getInstance().getTimeout() > 0 && this.handler != null) {
            this.handler.removeCallbacks(this.timeoutTask);
        }
        // Each stop step catches and reports its own exception so one failure does not skip the
        // next, and finally still resets debug logging and starts the uploader.
        try {
            if (EventRecorder.getInstance().isStarted()) {
                try {
                    EventRecorder.getInstance().flush();
                } catch (Exception e) {
                    ErrorLogger.report(e, HRDParameters.I(""));
                }
            }
            if (ScreenRecorder.getInstance().isRunning()) {
                try {
                    ScreenRecorder.getInstance().stop();
                } catch (Exception e) {
                    ErrorLogger.report(e, CAVLCWriter.I(""));
                }
            }
        } finally {
            if (AppConfig.getInstance().getMode() == ErrorLogger.Mode.DEBUG) {
                Logger.setDebug(false);
            }
            if (!this.paused) {
                if (started) {
                    Logger.captureLogcat();
                }
                LogUploader.getInstance().start();
            }
        }
    }

    /**
     * Unlike stopSession, exceptions from stopping the screen recorder reach the caller.
     */
    public void finalizeRecorder() throws Exception {
        if (ScreenRecorder.getInstance().isRunning()) {
            ScreenRecorder.getInstance().stop();
        }
    }

    public void discardSession() {
        Logger.log(HRDParameters.I(""), 1);
        // A failure to stop the session manager is reported and the discard continues.
        try {
            SessionManager.getInstance().stop();
        } catch (Exception e) {
            ErrorLogger.report(e, CAVLCWriter.I(""));
        }
        if (EventRecorder.getInstance().isStarted()) {
            EventRecorder.getInstance().reset(true);
        }
        if (ScreenRecorder.getInstance().isRunning()) {
            // The two cache files are deleted only after the screen recorder stops; an exception
            // skips the deletes that follow it.
            try {
                ScreenRecorder.getInstance().stop();
                File file1 = FileCache.getFile(AppConfig.getInstance().getServerUrl() + HRDParameters.I("") + "");
                File file2 = FileCache.getFile(AppConfig.getInstance().getServerUrl() + CAVLCWriter.I("") + "");
                FileCache.deleteRecursively(file1);
                FileCache.deleteRecursively(file2);
            } catch (Exception e) {
                ErrorLogger.report(e, HRDParameters.I(""));
            }
        }
    }

    /**
     * Clears paused so the next stopSession uploads again, and sets the executor priority for
     * resuming.
     */
    public void resume() {
        this.paused = false;
        TaskExecutor.setPriority(ExecutorPriority.RESUME);
    }

    /**
     * Acts only on a change of the recording flag, so repeated calls do not track duplicate
     * events; endBackground mirrors this.
     */
    public void beginBackground() {
        if (!ScreenRecorder.getInstance().isRecording()) {
            Logger.log(HRDParameters.I(""), 2);
            ScreenRecorder.getInstance().setRecording(true);
            EventRecorder.getInstance().track(CAVLCWriter.I(""), null);
        }
    }

    /**
     * Only logs and changes executor priority; recording is not stopped here.
     */
    public void onTimeoutReached() {
        Logger.log(CAVLCWriter.I(""), 1);
        TaskExecutor.setPriority(ExecutorPriority.TIMEOUT);
    }

    public void endBackground() {
        if (ScreenRecorder.getInstance().isRecording()) {
            Logger.log(CAVLCWriter.I(""), 2);
            ScreenRecorder.getInstance().setRecording(false);
            EventRecorder.getInstance().track(HRDParameters.I(""), null);
        }
    }

    /**
     * Runs on the task executor: clears the upload queue, marks paused so the next stopSession
     * skips uploading, restarts the session manager and clears recorded events.
     */
    @Override
    public void scheduleShutdown() {
        TaskExecutor.execute(new ThrowingTask() {
            @Override
            public void run() throws Exception {
                Logger.log(NIOUtils.I(""), 1);
                LogUploader.getInstance().clearQueue();
                SessionController.this.paused = true;
                SessionManager.getInstance().start();
                EventRecorder.getInstance().clearEvents();
                TaskExecutor.setPriority(ExecutorPriority.MAIN);
            }
        });
    }

    /**
     * The uploader service must be declared for this package, and two permissions must be granted;
     * each failure logs at level 3 and returns false.
     */
    private boolean checkPermissions() {
        Context context = AppContext.getApplication();
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, AppseeBackgroundUploader.class), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(CAVLCWriter.I(""), 3);
            return false;
        }
        if (context.checkCallingOrSelfPermission(HRDParameters.I("")) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(CAVLCWriter.I(""), 3);
            return false;
        }
        if (context.checkCallingOrSelfPermission(HRDParameters.I("")) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(CAVLCWriter.I(""), 3);
            return false;
        }
        return true;
    }

    /**
     * Reports the current window only while event recording is started.
     */
    @Override
    public void flushRecording() throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException {
        if (EventRecorder.getInstance().isStarted()) {
            WindowReporter.getInstance().reportCurrentWindow();
        }
    }

    /**
     * If events are recording, the screen recorder is paused and the report is attached to a
     * limited event set before stopping; otherwise a paused screen recorder just leads to a stop.
     * Both branches clear paused, so stopSession captures logs and starts uploading.
     */
    public void onStateChange(CrashReport report) {
        if (EventRecorder.getInstance().isStarted()) {
            ScreenRecorder.getInstance().pause();
            Logger.log(CAVLCWriter.I(""), 2);
            EventRecorder.getInstance().setLimited(true);
            EventRecorder.getInstance().setAttachment(report);
            this.paused = false;
            this.stopSession();
        } else if (ScreenRecorder.getInstance().isPaused()) {
            this.paused = false;
            this.stopSession();
        }
    }

    /**
     * The work is posted to the executor; each pending task is started, then the current window is
     * reported once, and nothing is reported when the list is null or empty.
     */
    private void uploadPending() {
        Logger.log(CAVLCWriter.I(""), 1);
        TaskExecutor.post(new ThrowingTask() {
            @Override
            public void run() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException {
                Logger.log(MathUtil.I(""), 1);
                List<RecordingTask> tasks = SessionManager.getInstance().getTasks();
                if (tasks != null && !tasks.isEmpty()) {
                    for (RecordingTask task : tasks) {
                        task.start();
                    }
                    WindowReporter.getInstance().reportCurrentWindow();
                }
            }
        });
        Logger.log(HRDParameters.I(""), 1);
    }

    @Override
    public void reportEvent(String name) {
        ActionQueue.getInstance().enqueue(name);
    }

    private void writeMetadata() {
        try {
            FileCache.saveDrawable(AppConfig.getInstance().getServerUrl() + CAVLCWriter.I(""), AppIcon.getAppIcon());
        } catch (Exception e) {
            ErrorLogger.report(e, HRDParameters.I(""));
        }
    }

    /**
     * Every task is prepared, but it starts here only while event recording is started.
     */
    @Override
    public void onTaskReady(RecordingTask task) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        task.prepare();
        if (EventRecorder.getInstance().isStarted()) {
            task.start();
        }
    }

    /**
     * Renames the latest SCREEN event only if it is at most 1250 units of getElapsed old; for
     * example, an event at 4000 with elapsed 5000 differs by 1000 and is renamed, while elapsed
     * 5300 differs by 1300 and is left alone.
     */
    @Override
    public void onFullscreenChanged(boolean isFullscreen) {
        ViewEvent event = ActionQueue.getInstance().find(ActionType.SCREEN);
        if (event == null || EventRecorder.getInstance().getElapsed() - event.getTimestamp() > 1250) {
            return;
        }
        Logger.log(CAVLCWriter.I("") + isFullscreen, 1);
        event.setScreenName(isFullscreen ? HRDParameters.I("") : CAVLCWriter.I(""));
    }

    @Override
    public void attachViews(RecordingTask task, List<View> baseViewList) {
        task.attach(baseViewList);
    }

    /**
     * Stops the session manager and then resumes on the task executor, so paused is cleared after
     * the stop.
     */
    @Override
    public void onSessionReset() {
        TaskExecutor.execute(new ThrowingTask() {
            @Override
            public void run() {
                Logger.log(VUIParameters.I(""), 1);
                SessionManager.getInstance().stop();
                SessionController.this.resume();
            }
        });
    }

    @Override
    public void onKeyboardChanged(boolean isVisible, boolean shouldReport) {
        if (isVisible) {
            ActionQueue.getInstance().update(ActionType.SCREEN, shouldReport ? CAVLCWriter.I("") : HRDParameters.I(""), null, null);
        } else {
            ActionQueue.getInstance().update(ActionType.CLEAR, null, null, null);
        }
    }

    @Override
    public void onSettingsChanged(Orientation orientation) {
        EventRecorder.getInstance().recordState(orientation);
    }
}
