/*
 * Builds a one-time request for EventProcessingWorker with the input flag "background" set to true
 * and gives it to WorkManager.
 */
package scheduling;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.prilaNix.calendar_alarm_clock.Processing.EventProcessingWorker;

/**
 * Queues the background refresh of the events (EventProcessingWorker) as unique work: a new
 * request under the same name replaces one still waiting.
 */
public class WorkerHelper {

    private final Context context;

    public WorkerHelper(Context context) {
        this.context = context;
    }

    public void enqueue(String name) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EventProcessingWorker.class)
                .setInputData(new Data.Builder().putBoolean("background", true).build())
                .addTag(name)
                .build();
        // The same name serves as both tag and unique-work name, so one string finds the request
        // again, and calls with different names queue separately.
        WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request);
    }
}
