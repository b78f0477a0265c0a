// Stand-in for the JobService of Google's data transport runtime: called members only.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean = true

    override fun onStopJob(params: JobParameters?): Boolean = false
}
