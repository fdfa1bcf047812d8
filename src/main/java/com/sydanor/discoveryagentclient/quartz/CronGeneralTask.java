/*
 * A Quartz job reads the "taskToPerform" value from its job data and logs each run with its job
 * key and time. For DNS_CLEAR it runs "nbtstat -R" and then "ipconfig /flushdns" on the local
 * machine, each with a 60 second wait. It logs whether each command succeeded, and any other task
 * value is only logged.
 */
package com.sydanor.discoveryagentclient.quartz;

import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ExternalCommandRunnerAgent;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;

public class CronGeneralTask implements Job {

    private static final String CLASSNAME = "CronGeneralTask";
    private static final ClientLogger logger = ClientLogger.getLogger();

    @Override
    public void execute(JobExecutionContext context) {
        // 1. Read job data properties which you set when scheduling job
        JobDetail jobDetail = context.getJobDetail();
        JobDataMap data = jobDetail.getJobDataMap();
        // A missing key gives null, and the null-safe equals below then skips every command.
        String taskToPerform = data.getString("taskToPerform");

        CommandResult cr;
        JobKey jobKey = context.getJobDetail().getKey();
        logger.logInfo(CLASSNAME, jobKey + " Scheduled task " + taskToPerform + " with " + jobKey + " executing at " + new Date());
        if ("DNS_CLEAR".equals(taskToPerform)) {
            long waitTimeoutInSeconds = 60;
            // The flush below runs whatever this command's result was, and failures are logged at
            // info level, not as errors.
            cr = ExternalCommandRunnerAgent.runCommandAndGetOutput("nbtstat -R", null, null, 0, waitTimeoutInSeconds, false);
            if (cr.getResult()) {
                logger.logInfo(CLASSNAME, "Successful purge and preload of the NBT Remote Cache Name Table.");
            } else {
                logger.logInfo(CLASSNAME, "nbtstat -R failed to run");
            }

            cr = ExternalCommandRunnerAgent.runCommandAndGetOutput("ipconfig /flushdns", null, null, 0, waitTimeoutInSeconds, false);
            if (cr.getResult()) {
                logger.logInfo(CLASSNAME, "Successfully flushed the DNS Resolver Cache.");
            } else {
                logger.logInfo(CLASSNAME, "ipconfig /flushdns failed to run");
            }

        }

    }

}
