/*
 * Probes a Kubernetes API server with curl over mutual TLS and manages the key and certificate
 * files that make this possible, all kept under the agent home's Credential/K8s folder and named
 * by credential id. getKubernetesCredentialByHost tries each Kubernetes credential stored for a
 * host against the base API path. It keeps the first one whose reply parses as JSON without a
 * "Failure" status. getKubernetesOutput then collects four resource listings with that credential.
 * addCred and kubernetes write or delete the certificate files, which must exist before a probe
 * can authenticate, and checkPathTraversal confines every file they touch to the agent home.
 */
package com.sydanor.discoveryagentclient.kubernetes;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.ExternalCommandRunnerAgent;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class KubernetesUtils
{

    private static final String CLASSNAME = "KubernetesUtils";
    /**
     * Keys of the object returned by getKubernetesCredentialByHost, present in every outcome.
     */
    public static final String CREDENTIAL = "credential";
    public static final String PROBE_RESPONSE = "probeResponse";

    private static final ClientLogger logger = ClientLogger.getLogger();

    public CommandResult getCurlResponse(String credentialId, String host, String port, String type)
    {
        String basePath = ClientHome.getDCTHome();
        String curlLocation = basePath + File.separator + "tools" + File.separator + "curl" + File.separator + "curl.exe";
        String credentialFolder = basePath + File.separator + "Credential";
        String k8sFolderPath = credentialFolder + File.separator + "K8s";

        String KubernetesKeyPath = k8sFolderPath + File.separator + credentialId + "k8s.key";
        String KubernetesCertPath = k8sFolderPath + File.separator + credentialId + "k8sCert.crt";
        String KubernetesCaCertPath = k8sFolderPath + File.separator + credentialId + "k8sCaCert.crt";

        String url;
        if(type.trim().isEmpty())
            url = "https://" + host + ":" + port + "/api/v1";
        else
            url = "https://" + host + ":" + port + "/api/v1/" + type;

        // Only the curl and file paths are quoted, so they may contain spaces.
        String curlCommand = "\"" + curlLocation + "\" " + url + " --key " + "\"" + KubernetesKeyPath + "\"" + " --cert " + "\"" + KubernetesCertPath + "\"" + " --cacert "  + "\"" + KubernetesCaCertPath + "\"";

        System.out.println("Command : " + curlCommand);

        // The returned result carries a success flag and the raw output, which may end with curl's
        // progress table that trim() removes.
        return ExternalCommandRunnerAgent.runCommandAndGetOutput(curlCommand, null, null, 2000L, 0L, false);
    }

    /**
     * The two keys are filled in one of three ways: a Credential and its CommandResult on success,
     * or Optional.empty() and a message string when credentials exist but all fail, or when none
     * exist.
     */
    public JSONObject getKubernetesCredentialByHost(String host)
    {
        // First condition to test whether Configured Kubernetes credential available or not.
        JSONObject result = new JSONObject();
        // The list is used without a null check, so this call must return an empty list when
        // nothing matches.
        List<Credential> credentialList = CredentialUtils.getCredentialBasedOnTypeAndIp(ClientConstants.CredentialTypes.KUBERNETES.toString(), host);
        if(!credentialList.isEmpty())
        {
            System.out.println("Kubernetes Credential available");
            for(Credential credential : credentialList)
            {
                // Second condition to test whether Kubernetes API call is working or not .
                CommandResult res = getCurlResponse(credential.getId(), host, credential.getPort(), "");
                // A run that failed or gave no output skips straight to the next credential.
                if(res.getResult() && res.getOutput() != null)
                {
                    JSONObject json;
                    try {
                        json = new JSONObject(trim(res));
                    } catch (JSONException e) {
                        continue; // not the API's JSON (an error page or message): the next credential
                    }
                    System.out.println(json);
                    // A Kubernetes Status reply with status "Failure", such as an unauthorized
                    // answer, means this certificate set was rejected.
                    if(json.has("status")) {
                        String statusFromApi = json.get("status").toString().trim();
                        if (statusFromApi.equalsIgnoreCase("Failure")) {
                            logger.logDebug(CLASSNAME,"getKubernetesCredentialByHost >> Kubernetes API Test Failure.");
                            continue;
                        }
                    }
                    // The first credential that passes wins, and break leaves any later ones
                    // unprobed.
                    result.put(CREDENTIAL, credential);
                    result.put(PROBE_RESPONSE, res);
                    break;
                }
            }

            // The result is still empty only when every credential was skipped, because puts
            // happen just before the break.
            if(result.isEmpty())
            {
                result.put(CREDENTIAL, Optional.empty());
                result.put(PROBE_RESPONSE, "Found some Kubernetes Credential but API testing Failed on Host : "+ host);
                logger.logDebug(CLASSNAME,"Kubernetes API Test failed.");
            }

            return result;
        }
        result.put(CREDENTIAL, Optional.empty());
        result.put(PROBE_RESPONSE, "Kubernetes API Failed since No credential found for the Host : " + host);

        System.out.println("Kubernetes Credential not found");
        return result;
    }

    /**
     * Each resource type gets its own curl call, and its value is the trimmed reply stored as a
     * string, not as nested JSON. If one call throws, for example because trim() meets null
     * output, the error is logged and that key is left out while the other types still run.
     */
    public String getKubernetesOutput(Credential credential, String host)
    {
        JSONObject json = new JSONObject();
        json.put("blueprint", "Kubernetes CLuster");
        json.put("IP Address", host);
        json.put("Server Port",credential.getPort());


        String types[] = {"namespaces", "nodes", "services", "pods"};
        for(String type : types)
        {
            try {
                CommandResult res = getCurlResponse(credential.getId(), host, credential.getPort(), type);
                json.put(type, trim(res));
            }catch (Exception e){
                logger.logErrorPrintStackTrace("An error occurred while processing", e);
            }
        }

        return json.toString();

    }

    // Cuts off the curl progress output that follows the JSON body.
    private String trim(CommandResult res)
    {
        String output = res.getOutput();
        // "% Total" starts curl's progress table, so "{...}\n  % Total  % Received" becomes
        // "{...}". When the table is absent, the whole output is only trimmed.
        int index_nonJsondata = output.indexOf("% Total");
        if (index_nonJsondata < 0)
            return output.trim();
        return output.substring(0, index_nonJsondata).trim();
    }

    // Creating the folder and placing the file at the time of credential addition in DCT Location.
    public void addCred(String probeInfo)
    {
        try
        {
            JSONObject params = new JSONObject(probeInfo);
            JSONObject parameters = (JSONObject) params.get("parameters");
            JSONObject fileJson = new JSONObject(parameters.get("extraParameters").toString());
            logger.logDebug(CLASSNAME, "fileJson >> "+fileJson);

            String category = (String) fileJson.get("category");
            String categoryName = (String) fileJson.get("categoryName");
            if(category.trim().equalsIgnoreCase("Credential") && categoryName.trim().equalsIgnoreCase("Kubernetes")) {
                kubernetes(fileJson);
            }
        }catch (Exception e){
            logger.logErrorPrintStackTrace("An error occurred while processing", e);
        }
    }

    /**
     * "delete" removes all three files for an id, and "add" writes one file named by fileName. Any
     * other action does nothing. A missing key throws JSONException to the caller.
     */
    public void kubernetes(JSONObject fileJson)
    {
        boolean folder_created = false;
        String basePath = ClientHome.getDCTHome();
        Path credentialFolder = Paths.get(basePath, "Credential");
        Path k8sFolderPath = credentialFolder.resolve("K8s");

        String action = (String) fileJson.get("action");
        if(action.trim().equalsIgnoreCase("delete"))
        {
            String id = (String) fileJson.get("id");

            // These suffixes must stay in step with the names built in getCurlResponse.
            String files[] = {"k8s.key", "k8sCert.crt", "k8sCaCert.crt"};

            for(String s : files)
            {
                String destinationFilePath = k8sFolderPath + File.separator + id + s;
                File file = new File(destinationFilePath);
                // The first check bounds the canonical path to the agent home. The normalize check
                // below narrows it to the K8s folder.
                checkPathTraversal(file);
                if (!file.toPath().normalize().startsWith(k8sFolderPath.normalize()))
                    throw new SecurityException("Unauthorized file access attempt. File must be within the designated directory.");
                ClientUtils.deleteFile(destinationFilePath);
                logger.logDebug(CLASSNAME, "File removed >> "+destinationFilePath);
            }
        }
        else if(action.trim().equalsIgnoreCase("add"))
        {
            // getCurlResponse finds the file only if fileName is the id followed by one of the
            // three suffixes, such as "c1k8s.key".
            String fileName = (String) fileJson.get("fileName");
            String fileContent = (String) fileJson.get("fileContent");
            File k8sFile = k8sFolderPath.resolve(fileName).toFile();
            checkPathTraversal(k8sFile);
            if (!k8sFile.toPath().normalize().startsWith(k8sFolderPath.normalize()))
                throw new SecurityException("Unauthorized file access attempt. File must be within the designated directory.");
            Path destinationFilePath = k8sFolderPath.resolve(fileName);
            System.out.println("destinationFilePath : "+ destinationFilePath);

            File k8sFolder = k8sFolderPath.toFile();
            checkPathTraversal(k8sFolder);

            // mkdir creates one level at a time, so Credential is made before K8s. folder_created
            // is true only when K8s already existed or was just created. A failed mkdir is only
            // logged, and the file is not written.
            if (!k8sFolder.exists())
            {
                System.out.println("INSIDE");

                File file = credentialFolder.toFile();
                checkPathTraversal(file);
                    if (!file.exists()) {
                        if (file.mkdir())
                        {
                            logger.logDebug(CLASSNAME, "Directory is created >> " + credentialFolder);
                            if (k8sFolder.mkdir())
                            {
                                folder_created = true;
                                logger.logDebug(CLASSNAME, "Directory-1 is created >> " + k8sFolderPath);
                            }
                            else
                                logger.logDebug(CLASSNAME, "Failed-1 to create directory >> "+ k8sFolderPath);
                        } else
                            logger.logDebug(CLASSNAME, "Failed to create directory >> " + credentialFolder);
                    }  else {
                        if (k8sFolder.mkdir()) {
                            folder_created = true;
                            logger.logDebug(CLASSNAME, "Directory-2 is created >> " + k8sFolderPath);
                        }
                        else
                            logger.logDebug(CLASSNAME, "Failed-2 to create directory >> " + k8sFolderPath);
                    }
            }
            else{
                folder_created = true;
            }
            if(folder_created)
            {
                File destinationFile = new File(destinationFilePath.toString());
                checkPathTraversal(destinationFile);
                ClientUtils.writeTextToFile(fileContent, destinationFilePath.toString());
                logger.logDebug(CLASSNAME, "File write success >> " + fileName);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. With home /opt/dct,
     * "/opt/dct/../etc/x" becomes /opt/etc/x and is rejected. An IOException while resolving is
     * rethrown unchecked. The base is the whole agent home, so callers add their own K8s-folder
     * check.
     */
    static public void checkPathTraversal(File f) {
        File baseDir=null;
        File targetFile=null;

        try {
            baseDir = (new File(ClientHome.getDCTHome()).getCanonicalFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            targetFile = (f.getCanonicalFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Compare path elements so that sibling folders sharing a name prefix are rejected.
        if (!targetFile.toPath().startsWith(baseDir.toPath())) {
            throw new SecurityException("Unauthorized file access attempt. File must be within the designated directory.");
        }
    }
}
