/*
 * Periodic JobScheduler job that sends the events stored by UnityNotificationManager to the report
 * server. A background thread posts them oldest first and removes each one only after it posts
 * successfully. The run stops at the first failure, so unsent events stay stored for the next run.
 */
package net.calravex.unitynotification;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class NotificationReportJobService extends JobService {
    Context mContext;
    public static  String TAG = "lily";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob ");

         // The work runs off the main thread. The true returned below tells the scheduler the job
         // is still running until jobFinished is called.
         new Thread(new Runnable(){

            @Override
            public void run() {
                LogUtils.getInstance(NotificationReportJobService.this).d(TAG, "onStartJob  run() ");
                ArrayList<NotificationEvent> events = UnityNotificationManager.getEvents(NotificationReportJobService.this);
                LogUtils.getInstance(NotificationReportJobService.this).d(TAG, "events size " + events.size());
                 while(true){

                     // Re-reads the stored list on every pass and ends the run once it is empty.
                     if (UnityNotificationManager.getEvents(NotificationReportJobService.this).size() <= 0){
                         break;
                     }
                     // A null first event skips the post and goes back to the emptiness check.
                     NotificationEvent event = UnityNotificationManager.getFirstEvent(NotificationReportJobService.this);
                     if (event == null) {
                         LogUtils.getInstance(NotificationReportJobService.this).d("lily","first event is null");
                         continue;
                     }

                     // Success means HTTP 200. On failure the loop breaks, so the same head event
                     // is retried on the next scheduled run instead of straight away.
                     boolean postSuccess = NotificationReportService.postEventToServer(NotificationReportJobService.this, event);
                     if(postSuccess){
                         UnityNotificationManager.removeFirstEvent(NotificationReportJobService.this);
                     }else{
                         break;
                     }
                 }
                 LogUtils.getInstance(NotificationReportJobService.this).d(TAG, "job  finish ");
                 // Passing false asks for no early reschedule; the periodic schedule triggers the
                 // next run.
                 NotificationReportJobService.this.jobFinished (params, false);


            }}).start();




        return true;

    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LogUtils.getInstance(this).d(TAG, "onStopJob");
        // Returns false, so a stopped run is not rescheduled early. The worker thread is not
        // signalled and is not stopped here.
        return false;
    }



    /**
     * Schedules job id 1 every 5 minutes (1000 * 60 * 5 = 300000 ms), only when some network is
     * available. Scheduling again with the same id replaces the earlier job.
     */
    public static void startJobService(Context context) {
        ComponentName serviceName = new ComponentName(context,
                NotificationReportJobService.class);
        JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int myJobId = 1;
        JobInfo jobInfo;
        //更多策略见：JobInfo.Builder
        JobInfo.Builder builder = new JobInfo.Builder(myJobId, serviceName)
                .setPeriodic(1000 * 60 * 5)// 循环/间隔执行（每5分钟）
                .setMinimumLatency(00)// 延时执行（0s后执行）
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);//需要有网络连接
        jobInfo = builder.build();
        //调度JobService
        scheduler.schedule(jobInfo);


    }
}
