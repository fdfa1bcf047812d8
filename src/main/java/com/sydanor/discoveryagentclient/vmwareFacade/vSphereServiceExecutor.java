package com.sydanor.discoveryagentclient.vmwareFacade;

import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.GenericResponse;
import com.vmware.vim25.mo.ServiceInstance;

import org.json.JSONObject;

/**
 * The older vCenter probe: the ESXi hosts of the vCenter's clusters with their VMs
 * ({@link VCenterServiceExecutor#getClusterHostsWithVMs}), as JSON text in the response; status -1 and the reason when it fails.
 */
public class vSphereServiceExecutor {

	private static final String CLASSNAME = "vSphereServiceExecutor";
	private static final ClientLogger logger = ClientLogger.getLogger();

	public static GenericResponse getHostAndVMDetails(ServiceInstance serviceInstance, String host) {
		try {
			JSONObject details = VCenterServiceExecutor.getClusterHostsWithVMs(serviceInstance);
			// An empty result counts as a failure, so status 0 always carries some host and VM
			// details.
			if (details.isEmpty()) {
				return new GenericResponse(-1, "No host and VM details read from vCenter " + host);
			}
			logger.logInfo(CLASSNAME, "Read host and VM details from vCenter " + host);
			return new GenericResponse(0, details.toString());
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(CLASSNAME, e);
			return new GenericResponse(-1, "Error reading host and VM details from vCenter " + host + ": " + e.getMessage());
		} finally {
			// Logout runs on every path, so the caller's session ends here and must not be used
			// after this call.
			serviceInstance.getServerConnection().logout();
		}
	}
}
