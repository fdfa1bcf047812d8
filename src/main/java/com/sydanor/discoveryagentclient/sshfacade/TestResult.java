package com.sydanor.discoveryagentclient.sshfacade;

/**
 * Result of SSHExecHangDetector.testDevice for one host: whether SSH sessions could be opened, whether a shell
 * channel works, whether the exec channel hangs, and how long each test took (ms).
 */
public class TestResult {

	/**
	 * Public fields start as false, 0 or null until a test sets them.
	 */
	public String hostname;
	public boolean connected;
	public String error;
	public boolean shellWorks;
	public long shellTime;
	public boolean execHangs;
	public long execTime;
}
