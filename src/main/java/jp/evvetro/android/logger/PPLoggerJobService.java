/*
 * Runs the logger task for scheduled jobs on a background thread. onStartJob starts the thread and
 * returns true, so the job stays active until the thread calls jobFinished; only job kind 1 does
 * any work.
 */
package jp.evvetro.android.logger;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.Date;

import jp.evvetro.android.logger.f.LoggerTask;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PPLoggerJobService extends JobService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(final JobParameters jobParams) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PersistableBundle bundle = jobParams.getExtras();
                    // getInt returns 0 when the extra is missing, so such a job runs nothing and
                    // just finishes.
                    int kind = bundle.getInt("BUNDLE_JOB_KIND");
                    if (jp.evvetro.android.j.LoggerDebug.isEnabled(getApplicationContext())) {
                        jp.evvetro.android.j.a.JobLog.logStart(getApplicationContext(), jobParams.getJobId());
                    }

                    if (1 == kind) {
                        boolean isNetwork = true;
                        // An absent flag means network. The run time is recorded under the
                        // matching key before the task runs.
                        if (bundle.containsKey("BUNDLE_JOB_TASK_NETWORK_FLAG")) {
                            isNetwork = (boolean) bundle.get("BUNDLE_JOB_TASK_NETWORK_FLAG");
                        }
                        String key = isNetwork ? "do_task_network_job" : "do_task_not_network_job";
                        jp.evvetro.android.logger.g.a.LoggerCache cache = new jp.evvetro.android.logger.g.a.LoggerCache(getApplicationContext());
                        cache.putTime(key, new Date().getTime());
                        LoggerTask.run(getApplicationContext(), isNetwork);
                    }
                } catch (Exception ignored) {
                } finally {
                    // Runs even after an exception; false means the finished job is not
                    // rescheduled.
                    jobFinished(jobParams, false);
                }
            }
        });
        thread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped early; the worker
        // thread itself is not interrupted here.
        return true;
    }
}
