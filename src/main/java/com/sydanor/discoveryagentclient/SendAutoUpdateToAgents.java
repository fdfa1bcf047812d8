/*
 * Pushes agent updates from a background loop in small batches. getProbeAndStartAutoUpdateThread
 * starts one thread only when the feature flag is on and the probe is named "Agent Update". A
 * static volatile flag stops a second thread from starting while one runs. run polls
 * Client.getUpdatesToAgents() every 30 seconds while the flag stays on and takes up to five live
 * agents per pass. For each, it fills the shared probe's parameter map, builds a
 * SelfUpdateAgentThread and removes the entry; triggerUpdateForAgent then runs the batch on a
 * fresh pool and waits for all of it before the next sleep.
 */
package com.sydanor.discoveryagentclient;

import com.sydanor.discoveryagentclient.probes.Probe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendAutoUpdateToAgents implements Runnable { 
	private final static ClientLogger logger = ClientLogger.getLogger();
	private final static String CLASSNAME = "SendAutoUpdateToAgents";
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
	/**
	 * Replaced by a new pool on every batch in initAutoUpdateAgentThreadPool and shut down once
	 * that batch has finished.
	 */
	public static ThreadPoolExecutor threadPoolExecutor = null; 
	private Probe probe = null;
	/**
	 * Batch cap per pass. With 12 live pending agents, the passes take 5, then 5, then 2, each 30
	 * seconds apart plus the time the batch takes.
	 */
	private static final Integer noOfAgentsToUpdateAtATime = 5;
	/**
	 * Seconds between passes, multiplied by 1000 for Thread.sleep.
	 */
	private static final long agentAutoUpdateThreadSleepTimeInSec = 30;
	/**
	 * Id of the most recently started thread; read only by the stop message in run.
	 */
	private static long currentThreadId = 0;
	/**
	 * Cleared when run leaves its loop or throws, so a later call can start a new thread.
	 */
	private static volatile boolean isAgentAutoUpdateRunning = false;
	
	/**
	 * Only the probe is kept; run mutates this probe's parameter map for every agent it handles.
	 */
	public SendAutoUpdateToAgents(String clientSessionId, String probeName,Probe probe) { 
		this.probe = probe;
	}
	
	public SendAutoUpdateToAgents() {}
	
	public void getProbeAndStartAutoUpdateThread(Probe probe,String clientSessionId, String probeName) {
        // The probe name is compared ignoring case, so "agent update" also qualifies.
        if (probe != null && CredentialUtils.AGENT_AUTO_UPDATE_FROMAPP_ENBLED && probe.getName().equalsIgnoreCase("Agent Update")) {
        	if(!isAgentAutoUpdateRunning) {
        		SendAutoUpdateToAgents agentsUpdate = new SendAutoUpdateToAgents(clientSessionId,probeName, probe);
	            Thread t = new Thread(agentsUpdate);
	            // Set before start so a caller arriving while the thread spins up already sees it
	            // as running.
	            isAgentAutoUpdateRunning = true;
	            t.start();
	            currentThreadId = t.getId();
	            logger.logInfo(CLASSNAME, "SendAutoUpdateToAgents Thread Monitoring Started");
        	}else {
        		logger.logInfo(CLASSNAME, "SendAutoUpdateToAgents Thread Already Running");
        	}
        } else {
            logger.logInfo(CLASSNAME, "probe not found for agent auto update so not starting the auto update thread for agents");
        }
    }
	
	@Override
    public void run() {
        // Rebuilt on each pass that finds pending entries, so every batch starts empty.
        List<SelfUpdateAgentThread> selfUpdateThreadList = null;
        try {
            // Set again here so the flag is also true when run is invoked without the starter
            // method.
            isAgentAutoUpdateRunning = true;
            // The flag is re-read each pass; turning it off ends the thread after the current
            // sleep.
            while (CredentialUtils.AGENT_AUTO_UPDATE_FROMAPP_ENBLED){
            	if(Client.getUpdatesToAgents()!=null && !Client.getUpdatesToAgents().isEmpty()) {
            		Set<String> keySet = Client.getUpdatesToAgents().keySet();
                    Iterator<String> keys = keySet.iterator();
                    if (!keySet.isEmpty()) {
                        int count = 0;
                        selfUpdateThreadList = new ArrayList<SelfUpdateAgentThread>();
                        while (keys.hasNext()) {
                            // Entries skipped as not live or with a non-positive version are not
                            // counted and are not removed, so they are retried on later passes.
                            if(count < noOfAgentsToUpdateAtATime) {
                            	String key = keys.next();
                            	String agentIp = Client.getUpdatesToAgents().get(key);
                            	if(agentIp !=null && !agentIp.isEmpty() && ClientUtils.isLiveAgent(agentIp.trim())) {
                            		if (CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE.intValue() > 0) {
                            			count++;
                                        // Host is always loopback; only agentIP varies per agent.
                                        probe.getParameters().put("host", "127.0.0.1");
                                        probe.getParameters().put("agentIP", agentIp.trim());
                                        probe.getParameters().put("agentHostname", "");//For Appplication not required only for agents
                                        // Null entries become empty strings so the constructor
                                        // below never receives null for these four keys.
                                        probe.getParameters().put("autoUpdate", probe.getParameters().get("autoUpdate") != null ? probe.getParameters().get("autoUpdate") : "");
                                        probe.getParameters().put("isInstall", probe.getParameters().get("isInstall") != null ? probe.getParameters().get("isInstall") : "");
                                        probe.getParameters().put("accessToken", probe.getParameters().get("accessToken") != null ? probe.getParameters().get("accessToken") : "");
                                        probe.getParameters().put("dpIPAddress", probe.getParameters().get("dpIPAddress") != null ? probe.getParameters().get("dpIPAddress") : "");
                                        JSONObject extraParamsObj = new JSONObject();
                                        JSONArray extraParamsArr = new JSONArray();
                                        // With a latest version of 42, this yields a one-element
                                        // array holding an object with version "1.0.42" and an
                                        // empty addedOn.
                                        extraParamsObj.put("version", "1.0." + CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE.toString());
                                        extraParamsObj.put("addedOn", "");
                                        extraParamsArr.put(extraParamsObj);
                                        probe.getParameters().put("extraParameters", extraParamsArr.toString());
                                        
                                        logger.logInfo(CLASSNAME, "Agent With Ip : " + agentIp + " triggered for update");
                                        
                                        // The values are read from the map now, so each thread
                                        // gets the strings current for its agent even though the
                                        // map is overwritten on the next iteration; the probe
                                        // object itself is shared by all threads.
                                        SelfUpdateAgentThread selfUpdateThread = new SelfUpdateAgentThread(probe.getParameters().get("extraParameters"),agentIp,probe,
                                        		 probe.getParameters().get("agentHostname"), probe.getParameters().get("autoUpdate"),
                                                 probe.getParameters().get("isInstall"), probe.getParameters().get("accessToken"),
                                                 probe.getParameters().get("dpIPAddress"));
                                        
                                        selfUpdateThreadList.add(selfUpdateThread);
                                        // Removal happens only after the thread is queued, which
                                        // marks the agent as handled.
                                        Client.getUpdatesToAgents().remove(key);
                            		}else {
	                                	logger.logInfo(CLASSNAME, "available agent update version in app is invalid : " + agentIp);
	                                }
                            		
                            	}else {
                            		logger.logInfo(CLASSNAME, "agent ip or ip not found in active app connection list to send update agentIp : " + agentIp);
                            	}
                            } else {
                                logger.logInfo(CLASSNAME,"taken "+ noOfAgentsToUpdateAtATime +" for update and waiting to finish");
                                break;
                            }
                    	}
                    	
                        // A pass where no agent qualified skips the pool entirely.
                        if(!selfUpdateThreadList.isEmpty()) {
                			triggerUpdateForAgent(selfUpdateThreadList);
                		}
                    }
            	}
            	 // The sleep runs on every pass, including passes with nothing pending.
            	 Thread.sleep(agentAutoUpdateThreadSleepTimeInSec * 1000);
            }
            // Sets this thread's own interrupt flag once the loop has ended.
            Thread.currentThread().interrupt();
            isAgentAutoUpdateRunning = false;
            logger.logInfo(CLASSNAME, "Auto Update Agents Thread Stopped : " + currentThreadId);
        } catch (Exception e) {
        	isAgentAutoUpdateRunning = false;
        	logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
    }
	
	/**
	 * Blocks until every agent in the batch has finished, so run never overlaps two batches.
	 */
	private void triggerUpdateForAgent(List<SelfUpdateAgentThread> selfUpdateThreadList) {
		initAutoUpdateAgentThreadPool();
		List<Future> futureList = new ArrayList<Future>();
		 for (SelfUpdateAgentThread selfUpdateThreadObj : selfUpdateThreadList) {
			 // The Thread is only used as a Runnable; the pool calls its run on a pool thread and
			 // never starts it.
			 Thread t = new Thread(selfUpdateThreadObj);
			 futureList.add(threadPoolExecutor.submit(t)) ;
		 }
		 
		 for (Future<?> future : futureList) {
             try {
                 // Futures are awaited in order; a failed agent is logged and the remaining
                 // futures are still awaited.
                 future.get();
             } catch (InterruptedException | ExecutionException e) {
            	 logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                 logger.logError(CLASSNAME,"error :" + e.getMessage());
                 logger.logInfo(CLASSNAME,"error :" + e.getMessage());
             }
         }
        
		// All tasks are already complete here, so shutdown only releases the pool threads.
		threadPoolExecutor.shutdown();
	}

	public static void initAutoUpdateAgentThreadPool() {
        BlockingQueue<Runnable> q = new LinkedBlockingQueue<>(100000);
        // Core 5, maximum 50, 20-second keep-alive, queue bound 100000. Threads above the core
        // only appear once the queue is full, so batches of at most five run on core threads.
        threadPoolExecutor = new ThreadPoolExecutor(5, 50, 20, TimeUnit.SECONDS, q);
        // Runs on the submitting thread: it waits one second and then offers the task to the pool
        // again.
        threadPoolExecutor.setRejectedExecutionHandler((Runnable r, ThreadPoolExecutor executor) -> {
        	logger.logInfo(CLASSNAME, "Rejected task " + "" + "threadPoolExecutor Active tasks : " + threadPoolExecutor.getActiveCount() + ", threadPoolExecutor Completed tasks : " + threadPoolExecutor.getCompletedTaskCount() + " Waiting for a second !! ");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            	logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            }
            executor.execute(r);
        });
        
	}

}
