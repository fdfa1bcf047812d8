package com.sydanor.discoveryagentclient.telnetfacade;

import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * One telnet target and its session: where to connect and with which login, the telnet connection with its
 * streams once TelnetMachineLogin opened it, and the shell prompt it read after logging in (TelnetMachineRunCommand
 * reads a command's output up to that prompt).
 */
public class TelnetMachine {

	/**
	 * These fields are package-private; TelnetMachineLogin and TelnetMachineRunCommand read and
	 * write them directly.
	 */
	String host;
	int port;
	String username;
	String password;

	TelnetClient telnetClient;
	InputStream inputStream;
	PrintStream printStream;
	String prompt;

	/**
	 * Set only by TelnetMachineLogin.call, and stays false after a timeout or any failure.
	 */
	private boolean isConnected;

	public TelnetMachine(String host, int port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	/** true once the login reached a shell prompt */
	public boolean getIsConnected() {
		return isConnected;
	}

	public void setIsConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
}
