/*
 * Runs one large Windows script as a series of smaller parts, for either batch or PowerShell. The
 * script is split on a fixed delimiter line, and each part gets its own timeout from a percentage
 * marker inside it. Each part is run in order through ProbeService, and the results are merged
 * into one ProbeResponse for the whole probe. That response counts as a success when at least one
 * part succeeds.
 */
package com.sydanor.discoveryagentclient.windowsFacade;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;
import com.sydanor.discoveryagentclient.probes.ProbeService;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsMicroProbeRunner {
	
	/**
	 * Tag passed as the class name on every info log call in this class.
	 */
	private static final String CLASSNAME = "WindowsMicroProbeRunner";
	/**
	 * Throws even when reached through reflection, so no instance can ever exist.
	 */
	private WindowsMicroProbeRunner() {
		throw new UnsupportedOperationException("Utility class");
	}
	private static final ClientLogger logger = ClientLogger.getLogger();
	/**
	 * Shared message for every stack-trace log in both the timeout parsers and the run loops.
	 */
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
	/**
	 * Splits the whole script on the delimiter line and trims each piece, keeping the original
	 * order. String.split drops trailing empty pieces but keeps a leading empty one, so a script
	 * that begins with the delimiter yields an empty first part. Every kept part is still run.
	 */
	private static ArrayList<String> getMicroProbesContents(String bigScript) {
			ArrayList<String> microScripts=new ArrayList<String>();
		String delimiter="REM ---------PROBE---DELIMITER---------";
		
		// The delimiter is used as a regex, but it holds only letters, spaces and hyphens outside
		// brackets, so it matches literally.
		String[] scripts=bigScript.split(delimiter);
		for (String script : scripts) {
			microScripts.add(script.trim());
		}
		return microScripts;
	}
	
	// The TIMEOUT= marker gives this part's share, in percent, of the total timeout minus 20 seconds
	private static int getTimeOutForMicroProbe(String microScript, int totalTimeout) {
		
		// Twenty seconds are held back from the probe's total before the percentage is applied.
		int consumableTimeout=totalTimeout-20;
		
		String timeOutPercentageString="0";
			// MULTILINE with ^ and $ makes this match a whole line that starts with REM. Only the
			// first such line in the part is used.
			Pattern pattern = Pattern.compile("^REM\\s+[-]+TIMEOUT=(.+?)$", Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(microScript);
	        if (matcher.find()) {
	        	timeOutPercentageString=matcher.group(1);
	        }
	        int timeOutPercentage;
	        try {
	        	// A missing marker leaves "0", which gives a timeout of 0. Text that is not an
	        	// integer, such as trailing spaces, throws here and is logged, and the method also
	        	// returns 0.
	        	timeOutPercentage=Integer.parseInt(timeOutPercentageString);
	            // For example, a total of 120 with TIMEOUT=25 gives (100*25)/100 = 25 seconds.
	            // Integer division rounds down.
	            return (consumableTimeout*timeOutPercentage)/100;
	        }
	        catch(Exception e) {
	        	logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
	        	return 0;
	        }
       
	}
	
	private static int getTimeOutForMicroProbePowerShell(String microScript, int totalTimeout) {
		
		int consumableTimeout=totalTimeout-20;
		
		String timeOutPercentageString="0";
			// Unlike the batch pattern, this one has no ^ anchor, so "#REM" may appear anywhere on
			// a line. The arithmetic that follows is the same.
			Pattern pattern = Pattern.compile("#REM\\s+[-]+TIMEOUT=(.+?)$", Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(microScript);
	        if (matcher.find()) {
	        	timeOutPercentageString=matcher.group(1);
	        }
	        
	        int timeOutPercentage;
	        try {
	        	timeOutPercentage=Integer.parseInt(timeOutPercentageString);
	            return (consumableTimeout*timeOutPercentage)/100;
	        }
	        catch(Exception e) {
	        	logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
	        	return 0;
	        }
       
	}
	
	public static ProbeResponse executeWindowsBatchScriptProbeAsMicroProbes(Probe probe, Map<String, String> probeParameters, String host, String bigScript) {
    	
		StringBuilder output=new StringBuilder();
		boolean scanSucceeded=false;
		String errorDescription="";
		
		// A null probe timeout is treated as 0 before the 20-second deduction.
		int totalTimeOutInSecs=0;
		if(probe.getTimeOutInSecs()!=null){
			totalTimeOutInSecs=probe.getTimeOutInSecs();
		}
		
    	ArrayList<String> tinyScripts=getMicroProbesContents(bigScript);
    	
    	// One-based counter, used only in the progress log message.
    	int i=1;
    	for(String tinyScript:tinyScripts) {
    		int timeoutInSeconds=getTimeOutForMicroProbe(tinyScript,totalTimeOutInSecs);
    		try{           		
        		logger.logInfo(CLASSNAME,"Running as micro probe "+(i)+"/"+tinyScripts.size()+" with timeout of "+timeoutInSeconds);
        		
				// The last argument is false for every part. Each part runs with its own computed
				// timeout, not the probe total.
				ProbeResponse resp=ProbeService.executeWindowsBatchScriptProbe(probe, probeParameters, host, 
						tinyScript, timeoutInSeconds,false);
				// Success is sticky: once any part succeeds, later failures cannot clear it.
				scanSucceeded=(scanSucceeded || resp.isStatus());
				
				if(resp.isStatus()) {
					// Only successful parts add to the output, joined with no separator in script
					// order.
					output.append(resp.getResponse());
				}else {
					// Each failure overwrites the previous one, so only the last failing part's
					// description survives. It is also sent with a successful overall response.
					errorDescription= resp.getDescription();
				}
        		
        	}catch(Exception e){
        		// A thrown part is logged and skipped. It neither sets success nor changes
        		// errorDescription, and the loop goes on to the next part.
        		logger.logInfo(CLASSNAME,"error occured :"+e);
        		logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        	}
    		i++;
    	}
    	
    	if(scanSucceeded) {
    		// The merged output is only attached here. The failure response below passes null
    		// output.
    		return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), 
    				probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, 
    				errorDescription, output, probe.getProbeType(), ClientUtils.getSessionId(),host,null,probe.getRequestId());
    	}else {
    		return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE, errorDescription, null, probe.getProbeType(), ClientUtils.getSessionId(),host,null,probe.getRequestId());
    	}
    }
    /**
     * Executes a PowerShell probe as micro probes.
     * This method follows the same pattern as the batch script execution,
     * but uses ProbeService.executeWindowsPowerShellProbe to run each part.
     * 
     * @param probe The probe configuration
     * @param probeParameters Probe parameters
     * @param host Target host
     * @param bigScript The complete PowerShell script containing multiple micro probes
     * @return ProbeResponse with execution results
     */
    public static ProbeResponse executeWindowsPowerShellProbeAsMicroProbes(Probe probe, Map<String, String> probeParameters, 
            String host, String bigScript) {
        
        logger.logInfo(CLASSNAME, "executeWindowsPowerShellProbeAsMicroProbes - STARTED for host: " + host + ", Probe: " + probe.getGroupProbeId());
        
        StringBuilder output = new StringBuilder();
        boolean scanSucceeded = false;
        String errorDescription = "";
        int totalTimeOutInSecs = 0;
        
        if (probe.getTimeOutInSecs() != null) {
            totalTimeOutInSecs = probe.getTimeOutInSecs();
        }
        // Parse the script into individual micro probes using the same delimiter logic
        ArrayList<String> tinyScripts = getMicroProbesContents(bigScript);
        // Wall-clock start for the elapsed-time log after all parts have run.
        long start_time=System.currentTimeMillis();
        logger.logInfo(CLASSNAME, CLASSNAME + " - Processing " + tinyScripts.size() + " tinyScripts for host: " + host);
        
        // Execute each micro probe using the same timeout calculation as batch scripts
        for (int i = 0; i < tinyScripts.size(); i++) {
            // Parts come from the same batch-style splitter, so the PowerShell script must hold
            // the same REM delimiter line.
            String tinyScript = tinyScripts.get(i);
            
            // Calculate timeout for this specific micro probe using the same formula as batch
            int timeoutInSeconds = getTimeOutForMicroProbePowerShell(tinyScript, totalTimeOutInSecs);
            
           
            
            try {
                // Execute the micro probe using ProbeService for actual PowerShell execution
                ProbeResponse resp = ProbeService.executeWindowsPowerShellProbe(probe, probeParameters, host, 
                        tinyScript, timeoutInSeconds, false);
                
                // Aggregate results using the same logic as batch execution
                scanSucceeded = (scanSucceeded || resp.isStatus());
                
                if (resp.isStatus()) {
                    // Output is appended only from successful parts, as in the batch runner.
                    output.append(resp.getResponse());
                } else {
                    // This keeps only the most recent failure description.
                    errorDescription = resp.getDescription();
                }
                
            } catch (Exception e) {
                // Unlike the batch loop, there is no separate info line here, only the stack-trace
                // log.
                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                
            }
        }
        long end_time=System.currentTimeMillis();
        // Elapsed milliseconds for the whole loop, including every part's execution time.
        logger.logInfo(CLASSNAME, "tinyScript PowerShell Time taken to execut command "+(end_time-start_time));
        logger.logInfo(CLASSNAME,"tinyScript PowerShell scanSucceeded "+scanSucceeded);
        // Return the aggregated result with the same structure as batch execution
        if (scanSucceeded) {
            logger.logInfo(CLASSNAME, "executeWindowsPowerShellProbeAsMicroProbes - SUCCESS for host: " + host + ", Output length: " + output.length());
            return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), 
                    probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, 
                    errorDescription, output, probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
        } else {
            logger.logInfo(CLASSNAME, "executeWindowsPowerShellProbeAsMicroProbes - FAILED for host: " + host + ", Error description: " + errorDescription);
            // When every part failed or threw, this carries the last recorded failure description.
            // The description stays empty if every part threw.
            return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), 
                    probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE, 
                    errorDescription, null, probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
        }
    }
	

}
