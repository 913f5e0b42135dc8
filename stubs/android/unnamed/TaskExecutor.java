// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the SDK's task runner.
// execute runs a task at once on the calling thread; post runs it later on one background thread.
// A failing task is reported to ErrorLogger.
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskExecutor {
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    private static ExecutorPriority priority = ExecutorPriority.MAIN;

    static void execute(ThrowingTask task) {
        try {
            task.run();
        } catch (Exception e) {
            ErrorLogger.report(e, "task failed");
        }
    }

    static void post(final ThrowingTask task) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                execute(task);
            }
        });
    }

    static void setPriority(ExecutorPriority newPriority) {
        priority = newPriority;
    }
}
