package com.sydanor.discoveryagentclient.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.sydanor.discoveryagentclient.ClientLogger;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.slf4j.LoggerFactory;

class CronGeneralTaskTest {

	/** Scheduled as the client schedules it; on this machine nbtstat and ipconfig do not exist, so both fail. */
	@Test
	void dnsClearJobRunsItsTwoCommandsAndOtherTasksRunNone() throws Exception {
		// Called first so the Client logger is set up before the ListAppender is attached to it.
		ClientLogger.getLogger();
		Logger client = (Logger) LoggerFactory.getLogger("Client");
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		client.addAppender(log);
		Properties properties = new Properties();
		// Its own instance name, one thread and a RAM job store keep this scheduler apart from
		// others and persist nothing; the two jobs run in turn.
		properties.put("org.quartz.scheduler.instanceName", "CronGeneralTaskTest");
		properties.put("org.quartz.threadPool.threadCount", "1");
		properties.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
		// Counted down once per executed job, so 2 waits for both DNS_CLEAR and SOMETHING_ELSE.
		CountDownLatch executed = new CountDownLatch(2);
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "executed";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
				executed.countDown();
			}
		});
		try {
			for (String task : List.of("DNS_CLEAR", "SOMETHING_ELSE")) {
				scheduler.scheduleJob(JobBuilder.newJob(CronGeneralTask.class).withIdentity(task)
						.usingJobData("taskToPerform", task).build(), TriggerBuilder.newTrigger().startNow().build());
			}
			scheduler.start();
			assertTrue(executed.await(150, TimeUnit.SECONDS), "jobs did not run");
		} finally {
			// shutdown(true) waits for running jobs, so every log line is in before the appender
			// is detached.
			scheduler.shutdown(true);
			client.detachAppender(log);
		}
		List<String> messages = log.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
		assertTrue(messages.stream().anyMatch(m -> m.contains("Scheduled task DNS_CLEAR")));
		assertTrue(messages.stream().anyMatch(m -> m.contains("Scheduled task SOMETHING_ELSE")));
		// Exactly one failure line per command: DNS_CLEAR runs each once and SOMETHING_ELSE runs
		// neither.
		assertEquals(1, messages.stream().filter(m -> m.contains("nbtstat -R failed to run")).count());
		assertEquals(1, messages.stream().filter(m -> m.contains("ipconfig /flushdns failed to run")).count());
	}
}
