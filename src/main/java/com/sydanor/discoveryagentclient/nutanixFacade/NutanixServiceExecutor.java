package com.sydanor.discoveryagentclient.nutanixFacade;

/**
 * Settings of the calls to Nutanix Prism (Prism Central v3 and Prism Element v2.0 cluster APIs).
 */
public class NutanixServiceExecutor {

	/**
	 * Not instantiable; holds constants only.
	 */
	private NutanixServiceExecutor() {
	}

	/** seconds for a cluster API call (HttpConnector timeout) */
	public static final int CLUSTER_TIMEOUT = 30;
}
