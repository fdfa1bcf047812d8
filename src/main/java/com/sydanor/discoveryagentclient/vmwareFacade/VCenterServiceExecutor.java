/*
 * Builds JSON inventory reports of a vSphere server through the vim25 managed-object API, reached
 * through a ServiceInstance. createVCenterScan connects and hands the session to
 * executeVCenterScan, which walks the root folder's children and recurses through getFolder and
 * getDatacenter into getCluster, getComputeResource and getHost; each of these searches the
 * inventory again from the root folder and keeps the entity whose MoRef value matches. Host
 * objects get product fields and a VM list, then addHostComponents appends hardware, network
 * adapter, storage device, filesystem and datastore sections. getClusterHostsWithVMs is a separate
 * path that lists cluster hosts and their VMs per datacenter. Caught failures are logged and leave
 * partial or empty JSON, or a null string from the scan entry point.
 */
package com.sydanor.discoveryagentclient.vmwareFacade;

import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.Credential;
import com.vmware.vim25.Description;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.HostCpuPackage;
import com.vmware.vim25.HostDnsConfig;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFileSystemVolume;
import com.vmware.vim25.HostFileSystemVolumeInfo;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemIdentificationInfo;
import com.vmware.vim25.HostSystemInfo;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.SearchIndex;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members and keeps no state between calls; every method works from the
 * ServiceInstance, entity or MoRef string it is given, so calls can be made in any order once a
 * session exists.
 */
public class VCenterServiceExecutor {
    /**
     * Message handed to the logger by most catch blocks below, together with the caught exception.
     */
    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
    /**
     * Tag passed with every informational log line written by this class.
     */
    private static final String CLASSNAME = "VCenterServiceExecutor";
    private static final ClientLogger logger = ClientLogger.getLogger();
    /**
     * JSON key naming the kind of record; host objects carry the ESXi Host value under it and the
     * scan root carries VMWare VCenter.
     */
    public static final String BLUEPRINT = "blueprint";
    public static final String ES_XI_NAME = "ESXi Name";
    public static final String SERIAL_NUMBER = "Serial Number";
    public static final String ES_XI_FULL_NAME = "ESXi Full Name";
    public static final String IP_ADDRESS = "IP Address";
    public static final String LICENSE_PRODUCT_VERSION = "License Product Version";
    public static final String OPERATING_SYSTEM = "Operating System";
    public static final String PRODUCT_LINE_ID = "Product Line Id";
    public static final String ES_XI_VENDOR = "ESXi Vendor";
    public static final String ES_XI_VERSION = "ESXi Version";
    public static final String ES_XI_BUILD = "ESXi Build";
    public static final String ES_XI_HOST = "ESXi Host";
    /**
     * Keys under which nested arrays are attached; each is written only when its array is
     * non-empty, so consumers must treat a missing key as an empty list.
     */
    public static final String DATACENTERS = "Datacenters";
    public static final String FOLDERS = "Folders";
    /**
     * MoRef values are the val part of a managed object reference, the identifier every lookup
     * method below compares against.
     */
    public static final String MO_REF = "MoRef";
    /**
     * These type names are passed as-is to InventoryNavigator searches and compared, ignoring
     * case, with the type of each MoRef, so their spelling must stay equal to the vim25 managed
     * entity type names or lookups find nothing.
     */
    public static final String DATACENTER = "Datacenter";
    public static final String CLUSTER_COMPUTE_RESOURCE = "ClusterComputeResource";
    public static final String FOLDER = "Folder";
    public static final String HOST_SYSTEM = "HostSystem";
    public static final String COMPUTE_RESOURCE = "ComputeResource";
    public static final String HOSTS = "Hosts";
    /**
     * Key written once per NIC in a loop; JSONObject.put replaces an existing value, so the key
     * holds whichever address was written last.
     */
    public static final String MAC_ADDRESS = "MAC Address";
    public static final String UUID = "UUID";

    /**
     * Walks datacenter, then cluster, then host, then VM, and returns one JSON object holding
     * every cluster host under the ESXi Host key plus the server's about-info fields. Hosts
     * outside clusters are not visited here. Only RemoteException is caught, so runtime exceptions
     * from the chained getters propagate to the caller; on a RemoteException the empty object
     * created first is returned.
     */
    public static JSONObject getClusterHostsWithVMs(ServiceInstance serviceInstance) {
        JSONObject finalResponse = new JSONObject();

        try {
          Folder rootFolder = serviceInstance.getRootFolder();
            JSONArray   hostObjects = new JSONArray();
            JSONArray   dCenters = new JSONArray();

            // The name column only tells the navigator which property to fetch; the true flag asks
            // for a recursive search below the root folder.
            String[][] typeInfo = new String[][]{{DATACENTER,"name"}};
            ManagedEntity[] dataCenters = new InventoryNavigator(
                    rootFolder).searchManagedEntities(
                    typeInfo, true);
            // dCenter and hostObjects are created once before the loop, so hosts from every
            // datacenter accumulate into the same array and the about-info keys are written again
            // with the same values on each pass.
            JSONObject dCenter = new JSONObject();
            for(ManagedEntity dataCenter:dataCenters){
                Datacenter datacenter = (Datacenter) dataCenter;

                Folder hostFolder = datacenter.getHostFolder();
                // The cluster search is rooted at this datacenter's host folder, so clusters
                // nested in subfolders of it are also found.
                typeInfo = new String[][]{{CLUSTER_COMPUTE_RESOURCE,"name"}};
               ManagedEntity[] clusters = new InventoryNavigator(
                       hostFolder).searchManagedEntities(
                       typeInfo, true);
                for(ManagedEntity managedEntity:clusters){
                    ClusterComputeResource clusterComputeResource = (ClusterComputeResource) managedEntity;
                    HostSystem[] hostSystems = clusterComputeResource.getHosts();
                    for(HostSystem hostSystem:hostSystems){
                        if(hostSystem.getConfig()==null)
                            continue; // a disconnected host: vCenter has no configuration of it to report
                        JSONObject esxiHost = new JSONObject();
                        esxiHost.put(BLUEPRINT, ES_XI_HOST);
                        esxiHost.put(ES_XI_NAME,hostSystem.getName());
                        esxiHost.put(ES_XI_FULL_NAME,hostSystem.getConfig().getProduct().getFullName());
                        // The host address is taken from the first host virtual NIC only; each
                        // link of the chain is null-checked, so a host without a virtual NIC or
                        // without an IP spec simply has no IP Address key.
                        if(hostSystem.getHostNetworkSystem()!=null&&
                                hostSystem.getHostNetworkSystem().getNetworkInfo()!=null&&
                                hostSystem.getHostNetworkSystem().getNetworkInfo().vnic!=null&&
                                hostSystem.getHostNetworkSystem().getNetworkInfo().vnic.length>0&&
                                hostSystem.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec()!=null&&
                                hostSystem.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec().getIp()!=null) {
                            esxiHost.put(IP_ADDRESS,
                                    hostSystem.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec().getIp().ipAddress);
                        }
                        esxiHost.put("License Product Name",
                                hostSystem.getConfig().getProduct().getLicenseProductName());
                        esxiHost.put(LICENSE_PRODUCT_VERSION,
                                hostSystem.getConfig().getProduct().getLicenseProductVersion());
                        esxiHost.put(OPERATING_SYSTEM,
                                hostSystem.getConfig().getProduct().getOsType());
                        esxiHost.put(PRODUCT_LINE_ID,
                                hostSystem.getConfig().getProduct().getProductLineId());
                        esxiHost.put(ES_XI_VENDOR,
                                hostSystem.getConfig().getProduct().getVendor());
                        esxiHost.put(ES_XI_VERSION,
                                hostSystem.getConfig().getProduct().getVersion());
                        esxiHost.put(ES_XI_BUILD,
                                hostSystem.getConfig().getProduct().getBuild());
                        // getHardware and getSystemInfo are not null-checked, so a host reporting
                        // no hardware makes the call throw here.
                        esxiHost.put(UUID,
                                hostSystem.getHardware().getSystemInfo().getUuid());
                        esxiHost.put(DATACENTER,datacenter.getName());
                        esxiHost.put("Cluster",clusterComputeResource.getName());
                        // Each VM is turned into a JSON object by getVMachine, which reads its
                        // summary, config and guest data.
                        VirtualMachine[] virtualMachines = hostSystem.getVms();
                        JSONArray   vMachines = new JSONArray();
                        for(VirtualMachine virtualMachine:virtualMachines){
                            JSONObject vMachine = getVMachine(virtualMachine);
                            vMachines.put(vMachine);
                        }
                        esxiHost.put("Virtual Machine",vMachines);
                        // Runs last so the hardware, adapter, storage and datastore sections are
                        // added to a host object that already holds the product fields and VM
                        // list.
                        addHostComponents(esxiHost, hostSystem);
                        hostObjects.put(esxiHost);
                    }
                }
                // Written inside the datacenter loop, so with no datacenters dCenter stays empty
                // and that empty object is returned.
                dCenter.put(ES_XI_HOST,hostObjects);
                dCenter.put("API_TYPE", serviceInstance.getAboutInfo().apiType);
                dCenter.put("API_VERSION", serviceInstance.getAboutInfo().apiVersion);
                dCenter.put("API_FULLNAME", serviceInstance.getAboutInfo().fullName);
                dCenter.put("PRODUCT_NAME", serviceInstance.getAboutInfo().licenseProductName);
                dCenter.put("PRODUCT_VERSION", serviceInstance.getAboutInfo().licenseProductVersion);
                dCenter.put("OS_TYPE", serviceInstance.getAboutInfo().osType);
                dCenter.put("VENDOR", serviceInstance.getAboutInfo().vendor);
                dCenter.put("PRODUCT_ID", serviceInstance.getAboutInfo().productLineId);
                dCenters.put(dCenter);

            }

            // The result is the single dCenter object, not the dCenters array.
            finalResponse =  dCenter;
        } catch (RemoteException e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return finalResponse;
    }

    /**
     * Builds one VM's JSON: name, quick-stat memory and CPU usage, instance UUID, configured
     * memory in MB, CPU count, guest IP, VMX path, run state and hard disks. The config, summary
     * and guest objects are read without null checks.
     */
    @NotNull
    private static JSONObject getVMachine(VirtualMachine virtualMachine) {
        JSONObject vMachine = new JSONObject();
        vMachine.put("VM Name", virtualMachine.getName());
        vMachine.put("VM Memory Usage",
                virtualMachine.getSummary().getQuickStats().getGuestMemoryUsage());
        vMachine.put("VM CPU Utilization",
                virtualMachine.getSummary().getQuickStats().getOverallCpuUsage());
        vMachine.put("UUID",
                virtualMachine.getConfig().getInstanceUuid());
        vMachine.put("VM Memory",
                virtualMachine.getConfig().getHardware().getMemoryMB());
        vMachine.put("VM CPU Count",
                virtualMachine.getConfig().getHardware().getNumCPU());
        vMachine.put("UUID",
                virtualMachine.getConfig().getInstanceUuid());
        vMachine.put("VM IP Address", virtualMachine.getGuest().ipAddress);
        vMachine.put("VM Path Name",
                virtualMachine.getConfig().getFiles().getVmPathName());
        // A null uptime is recorded as VM State false with no Up Time key; otherwise the hours
        // come from integer division, so 7200 seconds gives 2 hours and 5399 seconds gives 1 hour.
        Integer uptime = virtualMachine.getSummary().getQuickStats().getUptimeSeconds();
        if (uptime == null) {
            vMachine.put("VM State", "false");
        } else {
            vMachine.put("VM State","true");
            vMachine.put("VM Up Time", (uptime / 3600) + " hours");
        }

    // Every virtual device is examined, but only those whose label contains the text Hard disk
    // become entries; the summary string supplied by vSphere is stored as the size.
    VirtualDevice[] devices = virtualMachine.getConfig().getHardware().getDevice();
        JSONArray vmDisks = new JSONArray();
    for(VirtualDevice device:devices){
        JSONObject vmDisk = new JSONObject();
        Description deviceInfo = device.getDeviceInfo();
        // The match is case-sensitive and the label is not null-checked, so a device without
        // device info throws here.
        if(deviceInfo.getLabel().contains("Hard disk")) {
            vmDisk.put("VM Disk Name",
                    deviceInfo.getLabel());
            vmDisk.put("VM Disk Size",
                    deviceInfo.getSummary());
            vmDisks.put(vmDisk);
        }
    }

        vMachine.put("VM Disk",vmDisks);
        return vMachine;
    }

    /**
     * Entry point for a scan: opens a session through VSphereConnection with the credential's user
     * name and password. Returns null when no ServiceInstance is obtained or when the scan itself
     * fails, otherwise the scan JSON as a string.
     */
    public static String createVCenterScan(Credential credential, String host) {
        String response = null;

        ServiceInstance serviceInstance = VSphereConnection.getVSphereServiceInstance(host, credential.getUserName(), credential.getPassword());
        if (serviceInstance != null) {
            response = executeVCenterScan(serviceInstance, host);
        }
        return response;

    }

    /**
     * Builds the scan root: host name, blueprint, about-info name, root MoRef, the identity of the
     * VM running the server when it can be found, and the Datacenters and Folders trees. Any
     * exception is logged and the method returns null instead of partial JSON.
     */
    private static String executeVCenterScan(ServiceInstance serviceInstance, String host) {
        String response = null;

        try {
            JSONObject vCenterJson = new JSONObject();
            JSONArray datacenterArray = new JSONArray();
            JSONArray folderArray = new JSONArray();

            Folder root = serviceInstance.getRootFolder();

            // Each child of the root folder is dispatched by the type of its MoRef: datacenter
            // children go to getDatacenter and every other type goes to getFolder.
            for (int i = 0; i < root.getChildEntity().length; i++) {
                String compType = root.getChildEntity()[i].getMOR().type;
                String compMoref = root.getChildEntity()[i].getMOR().val;
                // A non-folder child handed to getFolder matches no folder MoRef and comes back as
                // an empty object, which is still added to the Folders array.
                if (compType.equalsIgnoreCase("datacenter")) {
                    JSONObject datacenterJson = getDatacenter(serviceInstance, compMoref);
                    datacenterArray.put(datacenterJson);
                } else {
                    JSONObject folderJson = getFolder(serviceInstance, compMoref);
                    folderArray.put(folderJson);
                }
            }
            vCenterJson.put("VCenter Name", host);
            vCenterJson.put(BLUEPRINT, "VMWare VCenter");

            // The name fields are written only when about-info exists and its string form is
            // non-empty; the asset name joins the server's product name and the host argument with
            // an at sign.
            if (serviceInstance.getAboutInfo() != null && serviceInstance.getAboutInfo().toString() != null && !serviceInstance.getAboutInfo().toString().isEmpty()) {
                logger.logInfo(CLASSNAME, "name:" + serviceInstance.getAboutInfo().name);
                vCenterJson.put("Host Name", serviceInstance.getAboutInfo().name);
                vCenterJson.put("Asset Name", serviceInstance.getAboutInfo().name + " @ " + host);
            }
            vCenterJson.put(MO_REF, root.getMOR().val);
// 1) Find the mgmt-server by FQDN (or by IP if that's what you have)
            ServiceInstance si = root.getServerConnection().getServiceInstance();
            // The host part of the session URL is the name used to find the server's own VM in the
            // inventory.
            String hostOrIp = si.getServerConnection().getUrl().getHost();
            SearchIndex sidx = si.getSearchIndex();
            // A null datacenter searches the whole inventory and the true flag restricts the match
            // to virtual machines.
            VirtualMachine vcVm = (VirtualMachine) sidx.findByDnsName(null, hostOrIp, true);
            if (vcVm == null) {
                // When the DNS lookup finds nothing the name is resolved locally and searched by
                // IP; an unresolvable name throws UnknownHostException, which the outer catch
                // turns into a null result for the whole scan.
                String ip = InetAddress.getByName(hostOrIp).getHostAddress();
                vcVm = (VirtualMachine) sidx.findByIp(null, ip, true);
            }
                        if (vcVm != null) {
                // 2) Add UUID
                vCenterJson.put("UUID",
                        vcVm.getConfig().getUuid());
                // The serial is derived from the VM's BIOS UUID by vmwareSerialFromBiosUuid and is
                // null when that UUID is null or not 32 hex digits.
                vCenterJson.put("Serial Number",
                        vmwareSerialFromBiosUuid(
                                vcVm.getConfig().getUuid()));
                // 3) vNIC MACs (from config/hardware: real Ethernet cards)
                VirtualMachineConfigInfo cfg = vcVm.getConfig();
                if (cfg != null && cfg.getHardware() != null) {
                    for (VirtualDevice d : cfg.getHardware().getDevice()) {
                        if (d instanceof VirtualEthernetCard nic) {
                            String label = nic.getDeviceInfo() != null ? nic.getDeviceInfo().getLabel() : "vNIC";
                            System.out.println(label + "  MAC=" + nic.getMacAddress());
                            // Configured Ethernet cards are written first and guest NIC addresses
                            // afterwards, so when guest data is present its last address is the
                            // one left under the key.
                            vCenterJson.put(MAC_ADDRESS, nic.getMacAddress());
                        }
                    }
                }

                // 4) Guest NICs (helpful if VMware Tools is installed; may be empty)
                if (vcVm.getGuest() != null && vcVm.getGuest().getNet() != null) {
                    for (GuestNicInfo g : vcVm.getGuest().getNet()) {
                        System.out.println("Guest NIC " + g.getNetwork() + "  MAC=" + g.getMacAddress());
                        vCenterJson.put(MAC_ADDRESS, g.getMacAddress());
                    }
                }
            } else {
                System.out.println("vCenter VM not found in this inventory (not self-managed?).");
            }
            // Empty arrays are omitted, so a server with only datacenters at the root produces no
            // Folders key.
            if(!datacenterArray.isEmpty()){
                vCenterJson.put(DATACENTERS,datacenterArray);
            }
            if(!folderArray.isEmpty()){
                vCenterJson.put(FOLDERS,folderArray);
            }
            // The string form is also logged in full at info level.
            response = vCenterJson.toString();
            logger.logInfo(CLASSNAME, "vcenter scan app responce-->" + response);
        }catch (Exception e){
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return response;
    }
    /**
     * Returns the JSON for the folder whose MoRef value equals compMoref, recursing through child
     * folders and datacenters and resolving clusters, hosts and standalone compute resources.
     * Unmatched MoRefs and caught exceptions both give an empty object, and partial keys already
     * written stay in place on failure.
     */
    private static JSONObject getFolder(ServiceInstance serviceInstance, String compMoref) {
        // Recursive code parsing hierarchy in this way
        /*Folder --> Datacenter  --> HostFolder --> Host Folder or Cluster --> Esxi
                                                  Host Folder or Cluster --> Esxi
                                 --> Esxi
                       -->Cluster --> Esxi
                                  --> Esxi
         */
        JSONObject folderJson =new JSONObject();
        JSONArray folderArray =new JSONArray();
        JSONArray datacenterArray =new JSONArray();
        JSONArray clusterArray =new JSONArray();
        JSONArray hostArray =new JSONArray();
        try {
            Folder root = serviceInstance.getRootFolder();
            // This form of the search is recursive over the whole inventory, so each call fetches
            // every folder and then filters, making the cost grow with inventory size times tree
            // depth.
            ManagedEntity[] folderList = new InventoryNavigator(root).searchManagedEntities(FOLDER);

            if (folderList != null) {
                for (ManagedEntity managedEntity : folderList) {
                    // MoRef values are compared ignoring case; all matches are processed, each
                    // writing into the same object and arrays.
                    if(managedEntity.getMOR().val.equalsIgnoreCase(compMoref)){
                        Folder folder = (Folder) managedEntity;
                        folderJson.put("Folder Name", folder.getName());
                        folderJson.put(MO_REF, compMoref);
                        // getChildEntity is called again for each index and each type test, so the
                        // child list is fetched repeatedly within one pass.
                        for (int j = 0; j < folder.getChildEntity().length; j++) {
                            if(folder.getChildEntity()[j].getMOR().type.equalsIgnoreCase(FOLDER)){
                                JSONObject subFolderJson = getFolder(serviceInstance, folder.getChildEntity()[j].getMOR().val);
                                folderArray.put(subFolderJson);
                            }else if(folder.getChildEntity()[j].getMOR().type.equalsIgnoreCase(DATACENTER)){
                                JSONObject datacenterJson = getDatacenter(serviceInstance, folder.getChildEntity()[j].getMOR().val);
                                datacenterArray.put(datacenterJson);
                            }else if(folder.getChildEntity()[j].getMOR().type.equalsIgnoreCase(CLUSTER_COMPUTE_RESOURCE)){
                                JSONObject clusterJson = getCluster(serviceInstance, folder.getChildEntity()[j].getMOR().val);
                                clusterArray.put(clusterJson);
                            }else if(folder.getChildEntity()[j].getMOR().type.equalsIgnoreCase(HOST_SYSTEM)){
                                JSONObject hostJson = getHost(serviceInstance, folder.getChildEntity()[j].getMOR().val);
                                hostArray.put(hostJson);
                            }else if(folder.getChildEntity()[j].getMOR().type.equalsIgnoreCase(COMPUTE_RESOURCE)){
                                // A standalone compute resource is reported as its host, so its
                                // JSON is placed in the Hosts array next to plain host entries.
                                JSONObject compResoJson = getComputeResource(serviceInstance, folder.getChildEntity()[j].getMOR().val);
                                hostArray.put(compResoJson);
                            }else {
                                // Children of any other type, such as virtual machines in a VM
                                // folder, are only logged with name, type and MoRef.
                                logger.logInfo(CLASSNAME, folder.getChildEntity()[j].getName()+", Type : "+folder.getChildEntity()[j].getMOR().type+" , MoRef : "+folder.getChildEntity()[j].getMOR().val);
                            }

                        }
                        // Each collection key is attached only when something was found, matching
                        // the convention used for the scan root.
                        if(!folderArray.isEmpty())
                            folderJson.put(FOLDERS,folderArray);
                        if(!datacenterArray.isEmpty())
                            folderJson.put(DATACENTERS,datacenterArray);
                        if(!clusterArray.isEmpty())
                            folderJson.put("Clusters",clusterArray);
                        if(!hostArray.isEmpty())
                            folderJson.put(HOSTS,hostArray);
                    }
                }
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return folderJson;
    }

    /**
     * Returns the JSON for the datacenter whose MoRef value equals compMoref, with the folders,
     * clusters, hosts and standalone compute resources found in its host folder. Only the host
     * folder is traversed, so the datacenter's VM, datastore and network folders are not reported
     * here. An unmatched MoRef gives an empty object.
     */
    private static JSONObject getDatacenter(ServiceInstance serviceInstance, String compMoref) {
        // Recursive code parsing hierarchy in this way
        /*Folder --> Datacenter  --> HostFolder --> Host Folder or Cluster --> Esxi
                                                  Host Folder or Cluster --> Esxi
                                 --> Esxi
                       -->Cluster --> Esxi
                                  --> Esxi
         */
        JSONObject datacenterJson =new JSONObject();
        JSONArray datacenterArray =new JSONArray();
        JSONArray clusterArray =new JSONArray();
        JSONArray folderArray =new JSONArray();
        JSONArray hostArray =new JSONArray();

        try {
            Folder root = serviceInstance.getRootFolder();
            ManagedEntity[] datacenterList = new InventoryNavigator(root).searchManagedEntities(DATACENTER);

            if (datacenterList != null) {
                for (ManagedEntity managedEntity : datacenterList) {
                    if(managedEntity.getMOR().val.equalsIgnoreCase(compMoref)){
                        Datacenter datacenter = (Datacenter) managedEntity;
                        datacenterJson.put("Datacenter Name", managedEntity.getName());
                        datacenterJson.put(MO_REF, compMoref);
                        // Obtain host, cluster
                        Folder hostFolder = datacenter.getHostFolder();
                        // Child folders recurse through getFolder, so a host folder tree of any
                        // depth is followed until clusters and hosts are reached.
                        for (int j = 0; j < hostFolder.getChildEntity().length; j++) {
                            if(hostFolder.getChildEntity()[j].getMOR().type.equalsIgnoreCase(FOLDER)){
                                JSONObject folderJson = getFolder(serviceInstance, hostFolder.getChildEntity()[j].getMOR().val);
                                logger.logInfo(CLASSNAME, "folderJson"+folderJson);
                                folderArray.put(folderJson);
                            }else if(hostFolder.getChildEntity()[j].getMOR().type.equalsIgnoreCase(DATACENTER)){
                                JSONObject childDatacenterJson = getDatacenter(serviceInstance, hostFolder.getChildEntity()[j].getMOR().val);
                                logger.logInfo(CLASSNAME, "childDatacenterJson"+childDatacenterJson);
                                datacenterArray.put(childDatacenterJson);
                            }else if(hostFolder.getChildEntity()[j].getMOR().type.equalsIgnoreCase(CLUSTER_COMPUTE_RESOURCE)){
                                JSONObject clusterJson = getCluster(serviceInstance, hostFolder.getChildEntity()[j].getMOR().val);
                                logger.logInfo(CLASSNAME, "clusterJson"+clusterJson);
                                clusterArray.put(clusterJson);
                            }else if(hostFolder.getChildEntity()[j].getMOR().type.equalsIgnoreCase(HOST_SYSTEM)){
                                JSONObject hostJson = getHost(serviceInstance, hostFolder.getChildEntity()[j].getMOR().val);
                                hostArray.put(hostJson);
                                logger.logInfo(CLASSNAME, "hostJson"+hostJson);
                            } else if(hostFolder.getChildEntity()[j].getMOR().type.equalsIgnoreCase(COMPUTE_RESOURCE)){
                                JSONObject compResoJson = getComputeResource(serviceInstance, hostFolder.getChildEntity()[j].getMOR().val);
                                hostArray.put(compResoJson);
                                logger.logInfo(CLASSNAME, "compResoJson"+compResoJson);
                            }
                            else {
                                logger.logInfo(CLASSNAME, hostFolder.getChildEntity()[j].getName()+", Type : "+hostFolder.getChildEntity()[j].getMOR().type+" , MoRef : "+hostFolder.getChildEntity()[j].getMOR().val);
                            }
                        }
                        // Keys follow the same rule as getFolder: absent when their array is
                        // empty.
                        if(!folderArray.isEmpty())
                            datacenterJson.put(FOLDERS,folderArray);
                        if(!datacenterArray.isEmpty())
                            datacenterJson.put(DATACENTERS,datacenterArray);
                        if(!clusterArray.isEmpty())
                            datacenterJson.put("Clusters",clusterArray);
                        if(!hostArray.isEmpty())
                            datacenterJson.put(HOSTS,hostArray);
                    }
                }
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return datacenterJson;
    }

    /**
     * Returns the JSON for the cluster whose MoRef value equals compMoref, listing each member
     * host through getHost. Each member lookup runs another full host search, so a cluster of n
     * hosts costs n inventory searches.
     */
    private static JSONObject getCluster(ServiceInstance serviceInstance, String compMoref) {
        JSONObject clusterJson =new JSONObject();
        try {
            Folder root = serviceInstance.getRootFolder();
            ManagedEntity[] clusterList = new InventoryNavigator(root).searchManagedEntities(CLUSTER_COMPUTE_RESOURCE);

            if (clusterList != null) {
                for (ManagedEntity managedEntity : clusterList) {
                    if(managedEntity.getMOR().val.equalsIgnoreCase(compMoref)){
                        ClusterComputeResource cluster = (ClusterComputeResource) managedEntity;
                        clusterJson.put("Cluster Name", cluster.getName());
                        clusterJson.put(MO_REF, compMoref);
                        JSONArray esxiArray =new JSONArray();
                        for (int j = 0; j < cluster.getHosts().length; j++) {
                            String hostMoref = cluster.getHosts()[j].getMOR().val;
                            JSONObject hostJson = getHost(serviceInstance, hostMoref);
                            esxiArray.put(hostJson);
                        }
                        // Unlike the folder and datacenter keys, Hosts is written even when the
                        // cluster has no hosts, giving an empty array.
                        clusterJson.put(HOSTS,esxiArray);
                    }
                }
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return clusterJson;
    }

    /**
     * Returns host JSON for a standalone compute resource, built from its first host: DNS host
     * name, MoRef of the host, first vNIC IP, product fields, serial, physical NIC MAC, hardware
     * UUID, VMs and host components. An unmatched MoRef gives an object without any keys, and the
     * result is logged before it is returned.
     */
    private static JSONObject getComputeResource(ServiceInstance serviceInstance, String compMoref) {
        JSONObject compResourceJson =new JSONObject();
        try {
            Folder root = serviceInstance.getRootFolder();
            ManagedEntity[] computeResourceList = new InventoryNavigator(root).searchManagedEntities(COMPUTE_RESOURCE);

            if (computeResourceList != null) {
                for (ManagedEntity managedEntity : computeResourceList) {
                    if(managedEntity.getMOR().val.equalsIgnoreCase(compMoref)){
                        ComputeResource computeResource = (ComputeResource) managedEntity;
                        // A compute resource without hosts makes this index throw; the catch logs
                        // it and the object is returned without any keys.
                        HostSystem hs = computeResource.getHosts()[0];
                        compResourceJson.put(BLUEPRINT, ES_XI_HOST);
                        if(hs.getConfig()!=null) {
                            // The name comes from the host's DNS configuration rather than the
                            // inventory name, and the MoRef stored is the host's, not the compute
                            // resource's.
                            compResourceJson.put(ES_XI_NAME, hs.getConfig().getNetwork().getDnsConfig().hostName);
                            compResourceJson.put(MO_REF, hs.getMOR().val);
                            if(hs.getHostNetworkSystem()!=null&&
                                    hs.getHostNetworkSystem().getNetworkInfo()!=null&&
                                    hs.getHostNetworkSystem().getNetworkInfo().vnic!=null&&
                                    hs.getHostNetworkSystem().getNetworkInfo().vnic.length>0&&
                                    hs.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec()!=null&&
                                    hs.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec().getIp()!=null)
                                compResourceJson.put(IP_ADDRESS, hs.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec().getIp().ipAddress);
                            compResourceJson.put("Licence Product Version", hs.getConfig().getProduct().licenseProductVersion);
                            compResourceJson.put(OPERATING_SYSTEM, hs.getConfig().getProduct().getOsType());
                            compResourceJson.put("Product Line id", hs.getConfig().getProduct().getProductLineId());
                            compResourceJson.put(ES_XI_VENDOR, hs.getConfig().getProduct().getVendor());
                            compResourceJson.put(ES_XI_VERSION, hs.getConfig().getProduct().getVersion());
                            compResourceJson.put(ES_XI_BUILD, hs.getConfig().getProduct().getBuild());
                            // The serial is taken from summary hardware entries whose identifier
                            // key equals ServiceTag; every matching entry is written, so the last
                            // one is kept.
                            String serial = null;
                            if (serial == null && hs != null && hs.getSummary().getHardware().getOtherIdentifyingInfo() != null) {
                                for (var id : hs.getSummary().getHardware().getOtherIdentifyingInfo()) {
                                    if (id.getIdentifierType().getKey().equals("ServiceTag")) {
                                        compResourceJson.put(SERIAL_NUMBER,id.getIdentifierValue());
                                    }
                                }
                            }
                            // Each physical NIC is printed to standard output and written under
                            // MAC Address, so the last physical NIC's address remains.
                            HostNetworkInfo net = hs.getConfig().getNetwork();
                            for (var pnic : net.getPnic()) {
                                System.out.println("Physical NIC: " + pnic.getDevice() +
                                        "  MAC: " + pnic.getMac());
                                compResourceJson.put(MAC_ADDRESS,pnic.getMac());
                            }
                        }
                        // Runs even when the host has no config, so host hardware must be
                        // available or this line throws and stops the remaining keys.
                        compResourceJson.put(UUID, hs.getHardware().getSystemInfo().getUuid());
                        // VMs are read from the same first host through getVmArray.
                        JSONArray vmArray = getVmArray(computeResource);
                        compResourceJson.put("All_VMs",vmArray);
                        addHostComponents(compResourceJson, hs);
                    }
                }
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        logger.logInfo(CLASSNAME, "compResourceJson:"+compResourceJson);
        return compResourceJson;
    }

    /**
     * Delegates to the HostSystem overload using the first host, and throws
     * ArrayIndexOutOfBoundsException when the resource has no hosts.
     */
    @NotNull
    private static JSONArray getVmArray(ComputeResource computeResource) throws RemoteException {
        return getVmArray(computeResource.getHosts()[0]);
    }

    /**
     * Returns the JSON for the host whose MoRef value equals compMoref. Without a host config only
     * the blueprint, hardware UUID, VM list and host components are written; with it the DNS name,
     * MoRef, first vNIC IP and product fields come first. An unmatched MoRef gives an empty
     * object.
     */
    private static JSONObject getHost(ServiceInstance serviceInstance, String compMoref) {
        JSONObject hostJson =new JSONObject();
        try {
            Folder root = serviceInstance.getRootFolder();
            ManagedEntity[] hostList = new InventoryNavigator(root).searchManagedEntities(HOST_SYSTEM);

            if (hostList != null) {
                for (ManagedEntity managedEntity : hostList) {
                    if(managedEntity.getMOR().val.equalsIgnoreCase(compMoref)){
                        HostSystem host = (HostSystem) managedEntity;
                        hostJson.put(BLUEPRINT, ES_XI_HOST);
                        // The DNS config chain under getConfig is not null-checked, so a config
                        // without network or DNS data throws and the catch leaves a partial
                        // object.
                        if(host.getConfig()!=null) {
                            hostJson.put(ES_XI_NAME, host.getConfig().getNetwork().getDnsConfig().hostName);
                            hostJson.put(MO_REF, host.getMOR().val);
                            if(host.getHostNetworkSystem()!=null&&
                                    host.getHostNetworkSystem().getNetworkInfo()!=null&&
                                    host.getHostNetworkSystem().getNetworkInfo().vnic!=null&&
                                    host.getHostNetworkSystem().getNetworkInfo().vnic.length>0&&
                                    host.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec()!=null&&
                                    host.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec().getIp()!=null)
                                hostJson.put(IP_ADDRESS,
                                        host.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec().getIp().ipAddress);
                            hostJson.put("Licence Product Version", host.getConfig().getProduct().getLicenseProductVersion());
                            hostJson.put(OPERATING_SYSTEM, host.getConfig().getProduct().getOsType());
                            hostJson.put("Product Line id", host.getConfig().getProduct().getProductLineId());
                            hostJson.put(ES_XI_VENDOR, host.getConfig().getProduct().getVendor());
                            hostJson.put(ES_XI_VERSION, host.getConfig().getProduct().getVersion());
                            hostJson.put(ES_XI_BUILD, host.getConfig().getProduct().getBuild());
                        }
                        hostJson.put(UUID, host.getHardware().getSystemInfo().getUuid());
                        JSONArray vmArray = getVmArray(host);
                        hostJson.put("All_VMs",vmArray);
                        addHostComponents(hostJson, host);
                    }
                }
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return hostJson;
    }

    /**
     * Builds one object per VM on the host with name, MoRef, usage stats, BIOS and instance UUIDs,
     * memory, CPU count, VMX path, guest IP, MAC address and serial. A RemoteException is passed
     * to the caller, which logs it and keeps whatever the host object already holds.
     */
    @NotNull
    private static JSONArray getVmArray(HostSystem host) throws RemoteException {
        JSONArray vmArray =new JSONArray();
        for (int j = 0; j < host.getVms().length; j++) {
            JSONObject vmJson =new JSONObject();
            vmJson.put("VM Name",host.getVms()[j].getName());
            vmJson.put(MO_REF,host.getVms()[j].getMOR().val);
            vmJson.put("VM Memory Usage",host.getVms()[j].getSummary().getQuickStats().getGuestMemoryUsage());
            vmJson.put("VM CPU Utilization",host.getVms()[j].getSummary().getQuickStats().getOverallCpuUsage());
            // UUID is the BIOS UUID from the VM config, while instance UUID comes from the summary
            // config; they are separate identifiers and both are kept.
            vmJson.put(UUID,host.getVms()[j].getConfig().getUuid());
            vmJson.put("instance UUID",host.getVms()[j].getSummary().getConfig().getInstanceUuid());
            vmJson.put("VM Memory",host.getVms()[j].getConfig().getHardware().getMemoryMB());
            vmJson.put("VM CPU Count",host.getVms()[j].getConfig().getHardware().getNumCPU());
            vmJson.put("VM Path Name",host.getVms()[j].getConfig().getFiles().getVmPathName());
            vmJson.put("VM IP Address", host.getVms()[j].getGuest().ipAddress);

            // Only VirtualEthernetCard devices are used; the key keeps the last card's address
            // when a VM has several.
            VirtualDevice[] devices = host.getVms()[j].getConfig().getHardware().getDevice();
            for(VirtualDevice device:devices){

                if ( device instanceof VirtualEthernetCard ) {
                    VirtualEthernetCard nic = (VirtualEthernetCard)device;
                    vmJson.put(MAC_ADDRESS,nic.getMacAddress());
                }
            }
            // The serial derives from the same BIOS UUID stored under UUID, so the two keys always
            // agree for a given VM.
            String sdkUuid = host.getVms()[j].getConfig().getUuid();
            String vmSerial = vmwareSerialFromBiosUuid(sdkUuid);
            vmJson.put(SERIAL_NUMBER,vmSerial);

            vmArray.put(vmJson);
        }
        return vmArray;
    }

    /**
     * Lists the host's physical NICs followed by its host virtual NICs, one object each. Keys
     * carry a one-based index in brackets that runs across both lists, so with two physical NICs
     * the first virtual NIC uses index 3. Errors are logged and whatever was collected so far is
     * returned.
     */
    private static JSONArray getNetworkAdapters(HostSystem host) {
        JSONArray networkAdapters = new JSONArray();
        try {
            HostNetworkSystem networkSystem = host.getHostNetworkSystem();
            if (networkSystem != null) {
                HostNetworkInfo networkInfo = networkSystem.getNetworkInfo();
                if (networkInfo != null) {
                    int index = 1;

                    // Physical NICs
                    if (networkInfo.getPnic() != null) {
                        // PCI address, driver, speed and duplex are added only when present; a NIC
                        // with no link speed gets neither speed nor duplex.
                        for (PhysicalNic pnic : networkInfo.getPnic()) {
                            JSONObject adapter = new JSONObject();
                            adapter.put("NetworkAdapter.name[" + index + "]", pnic.getDevice());
                            adapter.put("NetworkAdapter.address[" + index + "]", pnic.getMac());
                            if (pnic.getPci() != null) {
                                adapter.put("NetworkAdapter.pci[" + index + "]", pnic.getPci());
                            }
                            if (pnic.getDriver() != null) {
                                adapter.put("NetworkAdapter.driver[" + index + "]", pnic.getDriver());
                            }
                            if (pnic.getLinkSpeed() != null) {
                                adapter.put("NetworkAdapter.speed[" + index + "]",
                                    pnic.getLinkSpeed().getSpeedMb() + " Mbps");
                                try {
                                    Boolean duplex = pnic.getLinkSpeed().isDuplex();
                                    if (duplex != null) {
                                        adapter.put("NetworkAdapter.duplex[" + index + "]",
                                            duplex ? "Full" : "Half");
                                    }
                                } catch (Exception e) {
                                    // Ignore if duplex info not available
                                }
                            }
                            // Netmask and Broadcast - these are typically associated with IP addresses, not physical NICs
                            // For physical NICs, netmask and broadcast are not standard properties
                            adapter.put("NetworkAdapter.type", "Physical");
                            // The index advances only after an adapter is stored, keeping the
                            // bracketed numbers consecutive.
                            networkAdapters.put(adapter);
                            index++;
                        }
                    }

                    // Virtual NICs
                    if (networkInfo.getVnic() != null) {
                        // Virtual NICs contribute MAC, IP, netmask and a computed broadcast
                        // address when their spec carries them, but no PCI, driver or speed
                        // fields.
                        for (HostVirtualNic vnic : networkInfo.getVnic()) {
                            JSONObject adapter = new JSONObject();
                            adapter.put("NetworkAdapter.name[" + index + "]", vnic.getDevice());
                            if (vnic.getSpec() != null) {
                                if (vnic.getSpec().getMac() != null) {
                                    adapter.put("NetworkAdapter.address[" + index + "]", vnic.getSpec().getMac());
                                }
                                if (vnic.getSpec().getIp() != null) {
                                    // IPADDRESS is written even when the IP spec holds a null
                                    // address, because only the IP spec object itself is checked.
                                    adapter.put("NetworkAdapter.IPADDRESS[" + index + "]", vnic.getSpec().getIp().ipAddress);

                                    // Netmask
                                    if (vnic.getSpec().getIp().subnetMask != null) {
                                        adapter.put("NetworkAdapter.netmask[" + index + "]", vnic.getSpec().getIp().subnetMask);
                                    }

                                    // Broadcast: Calculate from IP and subnet mask
                                    if (vnic.getSpec().getIp().ipAddress != null && vnic.getSpec().getIp().subnetMask != null) {
                                        try {
                                            // Broadcast is derived locally from the address and
                                            // mask; a null result from an unusable pair leaves the
                                            // key out.
                                            String broadcast = calculateBroadcastAddress(
                                                vnic.getSpec().getIp().ipAddress,
                                                vnic.getSpec().getIp().subnetMask);
                                            if (broadcast != null) {
                                                adapter.put("NetworkAdapter.broadcast[" + index + "]", broadcast);
                                            }
                                        } catch (Exception e) {
                                            // Ignore if broadcast calculation fails
                                        }
                                    }
                                }
                            }
                            // The type key has no index suffix, so within each adapter object it
                            // is the only key without brackets.
                            adapter.put("NetworkAdapter.type", "Virtual");
                            networkAdapters.put(adapter);
                            index++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace("Error getting network adapters for host: " + host.getName(), e);
        }
        return networkAdapters;
    }

    /**
     * Computes an IPv4 broadcast address by OR-ing each address octet with the inverted mask
     * octet. Only dotted four-part strings are handled; anything else, including IPv6 text or
     * non-numeric parts, returns null.
     */
    private static String calculateBroadcastAddress(String ipAddress, String subnetMask) {
        try {
            String[] ipParts = ipAddress.split("\\.");
            String[] maskParts = subnetMask.split("\\.");
            // Parts are split on literal dots, so any string without exactly four dot-separated
            // parts is rejected before parsing.
            if (ipParts.length != 4 || maskParts.length != 4) {
                return null;
            }
            StringBuilder broadcast = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                int ip = Integer.parseInt(ipParts[i]);
                int mask = Integer.parseInt(maskParts[i]);
                // The low eight bits of the inverted mask are the host bits: mask octet 255 keeps
                // an address octet of 37 as 37, mask octet 0 turns 10 into 255, and mask octet 240
                // gives 37 | 15, which is 47.
                int broadcastOctet = ip | (~mask & 0xFF);
                if (i > 0) broadcast.append(".");
                broadcast.append(broadcastOctet);
            }
            return broadcast.toString();
        } catch (Exception e) {
            // NumberFormatException from a non-numeric part lands here, so callers only see null,
            // never an exception.
            return null;
        }
    }

    /**
     * Lists the host's SCSI LUNs with device name, canonical name, model, vendor, LUN type and,
     * when it can be read, capacity in MB and GB. Errors are logged and the devices gathered so
     * far are returned.
     */
    private static JSONArray getStorageDevices(HostSystem host) {
        JSONArray storageDevices = new JSONArray();
        try {
            HostStorageSystem storageSystem = host.getHostStorageSystem();
            if (storageSystem != null) {
                HostStorageDeviceInfo storageInfo = storageSystem.getStorageDeviceInfo();
                if (storageInfo != null && storageInfo.getScsiLun() != null) {
                    for (ScsiLun lun : storageInfo.getScsiLun()) {
                        JSONObject device = new JSONObject();
                        device.put("StorageDevice.device", lun.getDeviceName());
                        device.put("StorageDevice.canonicalName", lun.getCanonicalName());
                        if (lun.getModel() != null) {
                            device.put("StorageDevice.model", lun.getModel());
                        }
                        if (lun.getVendor() != null) {
                            device.put("StorageDevice.vendor", lun.getVendor());
                        }
                        
                        // Get capacity info if available - check if method exists
                        try {
                            long capacityMB = 0;
                            Method getCapacityMethod = null;
                            try {
                                // Capacity is read through reflection so LUN classes lacking
                                // getCapacity, getBlock or getBlockSize are tolerated; a missing
                                // method leaves capacity at zero and the capacity keys out.
                                getCapacityMethod = lun.getClass().getMethod("getCapacity");
                                Object capacityObj = getCapacityMethod.invoke(lun);
                                if (capacityObj != null) {
                                    Method getBlockMethod = capacityObj.getClass().getMethod("getBlock");
                                    Method getBlockSizeMethod = capacityObj.getClass().getMethod("getBlockSize");
                                    Long blocks = (Long) getBlockMethod.invoke(capacityObj);
                                    Number blockSize = (Number) getBlockSizeMethod.invoke(capacityObj);
                                    if (blocks != null && blockSize != null) {
                                        // Block count times block size gives bytes, then integer
                                        // division to MB: 2000000 blocks of 512 bytes is
                                        // 1024000000 bytes, which is 976 MB and is shown as 0.95
                                        // GB.
                                        capacityMB = (blocks * blockSize.longValue()) / (1024 * 1024);
                                    }
                                }
                            } catch (NoSuchMethodException e) {
                                // Method doesn't exist, skip capacity
                            }
                            // A zero result, from missing data or a LUN under one MB, omits both
                            // capacity keys; the GB text uses String.format with the default
                            // locale, so its decimal separator follows that locale.
                            if (capacityMB > 0) {
                                device.put("StorageDevice.capacityMB", capacityMB);
                                device.put("StorageDevice.capacityGB", String.format("%.2f", capacityMB / 1024.0) + " GB");
                            }
                        } catch (Exception e) {
                            // Capacity info might not be available
                        }
                        
                        device.put("StorageDevice.lunType", lun.getLunType());
                        storageDevices.put(device);
                    }
                }
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace("Error getting storage devices for host: " + host.getName(), e);
        }
        return storageDevices;
    }

    /**
     * Lists the host's mounted filesystem volumes with type, name, mount path and, when capacity
     * is positive, size, free, used and usage values formatted by formatBytes. Keys carry a
     * one-based bracketed index that counts only stored entries.
     */
    private static JSONArray getStorageFilesystems(HostSystem host) {
        JSONArray storageFilesystems = new JSONArray();
        try {
            HostStorageSystem storageSystem = host.getHostStorageSystem();
            if (storageSystem != null) {
                HostFileSystemVolumeInfo fileSystemInfo = storageSystem.getFileSystemVolumeInfo();
                if (fileSystemInfo != null && fileSystemInfo.getMountInfo() != null) {
                    // Mount entries without a volume are skipped without consuming an index.
                    int index = 1;
                    for (HostFileSystemMountInfo mountInfo : fileSystemInfo.getMountInfo()) {
                        JSONObject fs = new JSONObject();
                        if (mountInfo.getVolume() != null) {
                            HostFileSystemVolume volume = mountInfo.getVolume();
                            
                            // Type: Map to expected format (VMFS, vfat, etc.)
                            String volumeType = volume.getType();
                            // VMFS becomes VMFS-5 only when the volume name contains the text
                            // VMFS, case-sensitively; OTHER becomes vsan when the name contains
                            // vsan in any case and vfat otherwise; every other type is written
                            // unchanged. A null type omits the Type key.
                            if (volumeType != null) {
                                if (volumeType.equalsIgnoreCase("VMFS")) {
                                    // Check if it's VMFS-5 by looking at the name
                                    String name = volume.getName();
                                    if (name != null && name.contains("VMFS")) {
                                        volumeType = "VMFS-5";
                                    } else {
                                        volumeType = "VMFS";
                                    }
                                } else if (volumeType.equalsIgnoreCase("OTHER")) {
                                    // Check by name for vsan or vfat
                                    String name = volume.getName();
                                    if (name != null && name.toLowerCase().contains("vsan")) {
                                        volumeType = "vsan";
                                    } else {
                                        volumeType = "vfat";
                                    }
                                }
                                fs.put("StorageDisk.Type[" + index + "]", volumeType);
                            }
                            
                            // Name: Use volume name
                            String volumeName = volume.getName();
                            // A missing volume name is written as an empty string so the Name key
                            // is always present for a stored entry.
                            if (volumeName == null) {
                                volumeName = "";
                            }
                            fs.put("StorageDisk.Name[" + index + "]", volumeName);
                            
                            // MountedOn: Try multiple methods to find the mount path
                            String mountPath = null;
                            // Try to get from HostMountInfo - check various possible methods
                            try {
                                // All public methods are scanned and the first parameterless
                                // getter with one of the listed names that returns a non-empty
                                // String wins; getMethods returns methods in no particular order,
                                // so if several match, which one wins is not fixed.
                                Method[] methods = mountInfo.getClass().getMethods();
                                for (Method method : methods) {
                                    String methodName = method.getName();
                                    if ((methodName.equals("getPath") || 
                                         methodName.equals("getMountPath") || 
                                         methodName.equals("getMountPoint") ||
                                         methodName.equals("getAccessible")) && 
                                        method.getParameterCount() == 0) {
                                        try {
                                            Object result = method.invoke(mountInfo);
                                            if (result instanceof String) {
                                                mountPath = (String) result;
                                                if (mountPath != null && !mountPath.isEmpty()) {
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Try next method
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Ignore errors trying to get mount path
                            }
                            // If not found, try constructing from volume name (for VMFS)
                            if ((mountPath == null || mountPath.isEmpty()) && volumeName != null && !volumeName.isEmpty()) {
                                // With no path found, a path is built under /vmfs/volumes from the
                                // volume name; when the name is empty as well, the MountedOn key
                                // is left out.
                                mountPath = "/vmfs/volumes/" + volumeName;
                            }
                            if (mountPath != null && !mountPath.isEmpty()) {
                                fs.put("StorageDisk.MountedOn[" + index + "]", mountPath);
                            }
                            
                            // Size, FreeSpace, UsedSpace, Usage - all in formatted format like "12.6G"
                            // Get capacity - use reflection to handle different HostFileSystemVolume implementations
                            long capacityBytes = 0;
                            // If capacity cannot be read by reflection, the continue skips this
                            // mount entirely: nothing is stored and the index is not advanced.
                            try {
                                Method getCapacityMethod = volume.getClass().getMethod("getCapacity");
                                Object capacityObj = getCapacityMethod.invoke(volume);
                                if (capacityObj instanceof Long) {
                                    capacityBytes = (Long) capacityObj;
                                } else if (capacityObj != null) {
                                    capacityBytes = ((Number) capacityObj).longValue();
                                }
                            } catch (Exception e) {
                                // If we can't get capacity, skip this volume
                                continue;
                            }
                            
                            // A zero capacity stores the entry with only type, name and mount
                            // path.
                            if (capacityBytes > 0) {
                                String capacityFormatted = formatBytes(capacityBytes);
                                fs.put("StorageDisk.Size[" + index + "]", capacityFormatted);
                                
                                // Get freeSpace - use reflection
                                long freeBytes = 0;
                                try {
                                    Method getFreeSpaceMethod = volume.getClass().getMethod("getFreeSpace");
                                    Object freeSpaceObj = getFreeSpaceMethod.invoke(volume);
                                    if (freeSpaceObj instanceof Long) {
                                        freeBytes = (Long) freeSpaceObj;
                                    } else if (freeSpaceObj != null) {
                                        freeBytes = ((Number) freeSpaceObj).longValue();
                                    }
                                } catch (Exception e) {
                                    // Free space might not be available for all volumes
                                    freeBytes = 0;
                                }
                                
                                // Always set FreeSpace if we have capacity (even if 0)
                                String freeFormatted = formatBytes(freeBytes);
                                fs.put("StorageDisk.FreeSpace[" + index + "]", freeFormatted);
                                
                                // Calculate UsedSpace = Capacity - FreeSpace
                                long usedBytes = capacityBytes - freeBytes;
                                // Free space larger than capacity would give a negative used size,
                                // so it is clamped to zero and usage then reads 0%.
                                if (usedBytes < 0) usedBytes = 0;
                                String usedFormatted = formatBytes(usedBytes);
                                fs.put("StorageDisk.UsedSpace[" + index + "]", usedFormatted);
                                
                                // Calculate usage percentage
                                if (capacityBytes > 0) {
                                    // Usage is used over capacity as a rounded percent: capacity
                                    // 100 GB with 25 GB free gives 75 GB used and 75%.
                                    double usagePercent = (usedBytes * 100.0) / capacityBytes;
                                    fs.put("StorageDisk.Usage[" + index + "]", String.format("%.0f%%", usagePercent));
                                } else {
                                    fs.put("StorageDisk.Usage[" + index + "]", "0%");
                                }
                            }
                            
                            // Add the filesystem entry
                            storageFilesystems.put(fs);
                            // The index grows only for stored entries, so bracket numbers stay
                            // consecutive even when volumes are skipped.
                            index++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace("Error getting storage filesystems for host: " + host.getName(), e);
        }
        return storageFilesystems;
    }
    
    /**
     * Format bytes to human-readable format like "12.6G", "512.6M", etc.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1fK", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1fM", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.1fG", bytes / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * Lists the host's datastores with name, type, MoRef, capacity and free space in MB and GB,
     * and URL. Errors are logged and the datastores collected so far are returned.
     */
    private static JSONArray getDatastores(HostSystem host) {
        JSONArray datastores = new JSONArray();
        try {
            Datastore[] datastoreArray = host.getDatastores();
            if (datastoreArray != null) {
                for (Datastore datastore : datastoreArray) {
                    JSONObject ds = new JSONObject();
                    ds.put("Datastore.name", datastore.getName());
                    ds.put("Datastore.type", datastore.getSummary().getType());
                    ds.put(MO_REF, datastore.getMOR().val);
                    
                    // Capacity is truncated to whole MB before the GB text is formatted:
                    // 536870912000 bytes gives 512000 MB and 500.00 GB. A zero capacity omits both
                    // keys.
                    long capacity = datastore.getSummary().getCapacity();
                    if (capacity > 0) {
                        long capacityMB = capacity / (1024 * 1024);
                        ds.put("Datastore.capacityMB", capacityMB);
                        ds.put("Datastore.capacityGB", String.format("%.2f", capacityMB / 1024.0) + " GB");
                    }
                    
                    // Free space follows the same rule, so a full datastore with zero bytes free
                    // has no free-space keys at all.
                    long freeSpace = datastore.getSummary().getFreeSpace();
                    if (freeSpace > 0) {
                        long freeSpaceMB = freeSpace / (1024 * 1024);
                        ds.put("Datastore.freeSpaceMB", freeSpaceMB);
                        ds.put("Datastore.freeSpaceGB", String.format("%.2f", freeSpaceMB / 1024.0) + " GB");
                    }
                    
                    if (datastore.getSummary().getUrl() != null) {
                        ds.put("Datastore.url", datastore.getSummary().getUrl());
                    }
                    
                    datastores.put(ds);
                }
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace("Error getting datastores for host: " + host.getName(), e);
        }
        return datastores;
    }

    /**
     * Adds flat Host.* keys to an existing host object: IP-based record ID and asset name, DNS
     * host name, domain and FQDN, OS version and build, serial, vendor, model, UUID, CPU counts,
     * type and speed, and RAM. Each group is guarded by its own null checks; an exception stops
     * the remaining groups and is logged.
     */
    private static void addHostHardwareInfo(JSONObject hostJson, HostSystem host) {
        try {
            // Host identification
            String ipAddress = null;
            // As elsewhere, only the first host virtual NIC supplies the address; without one the
            // three IP-based keys are all omitted.
            if (host.getHostNetworkSystem() != null && host.getHostNetworkSystem().getNetworkInfo() != null &&
                host.getHostNetworkSystem().getNetworkInfo().vnic != null &&
                host.getHostNetworkSystem().getNetworkInfo().vnic.length > 0 &&
                host.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec() != null &&
                host.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec().getIp() != null) {
                ipAddress = host.getHostNetworkSystem().getNetworkInfo().vnic[0].getSpec().getIp().ipAddress;
            }
            if (ipAddress != null) {
                hostJson.put("Host.RecordID", ipAddress);
                hostJson.put("Host.IP", ipAddress);
                hostJson.put("Host.AssetName", "Esxi Host @ " + ipAddress);
            }

            // Host fields
            if (host.getConfig() != null && host.getConfig().getNetwork() != null) {
                // The FQDN is written only when both host name and domain are present, joined with
                // a dot.
                HostDnsConfig dnsConfig = host.getConfig().getNetwork().getDnsConfig();
                if (dnsConfig != null) {
                    if (dnsConfig.getHostName() != null) {
                        hostJson.put("Host.Hostname", dnsConfig.getHostName());
                    }
                    if (dnsConfig.getDomainName() != null) {
                        hostJson.put("Host.DnsDomain", dnsConfig.getDomainName());
                        if (dnsConfig.getHostName() != null) {
                            hostJson.put("Host.LocalFqdn", dnsConfig.getHostName() + "." + dnsConfig.getDomainName());
                        }
                    }
                }
            }
            
            // The OS text is built from the product version alone, so a null version produces the
            // literal text null after the prefix.
            if (host.getConfig() != null && host.getConfig().getProduct() != null) {
                hostJson.put("Host.OperatingSystem", "VMware ESXi " + host.getConfig().getProduct().getVersion());
                hostJson.put("Host.OperatingSystemArch", "x86_64"); // Default, could be detected
                if (host.getConfig().getProduct().getBuild() != null) {
                    hostJson.put("Host.OSBuild", host.getConfig().getProduct().getBuild());
                }
            }

            // Hardware info
            if (host.getHardware() != null) {
                // Host.UUID repeats the hardware UUID that getHost and getComputeResource already
                // store under UUID.
                HostSystemInfo systemInfo = host.getHardware().getSystemInfo();
                if (systemInfo != null) {
                    // Serial Number
                    if (systemInfo.getOtherIdentifyingInfo() != null) {
                        // Entries are scanned in order and the first SerialNumberTag or
                        // EnclosureSerialNumberTag with a non-empty value is kept; entries with a
                        // null identifier type are skipped.
                        for (HostSystemIdentificationInfo info : systemInfo.getOtherIdentifyingInfo()) {
                            if (info.getIdentifierType() != null && 
                                (info.getIdentifierType().getKey().equals("SerialNumberTag") || 
                                 info.getIdentifierType().getKey().equals("EnclosureSerialNumberTag"))) {
                                if (info.getIdentifierValue() != null && !info.getIdentifierValue().isEmpty()) {
                                    hostJson.put("Host.SerialNumber", info.getIdentifierValue());
                                    break; // Use first found serial number
                                }
                            }
                        }
                    }
                    if (systemInfo.getVendor() != null) {
                        hostJson.put("Host.Manufacturer", systemInfo.getVendor());
                    }
                    if (systemInfo.getModel() != null) {
                        hostJson.put("Host.ModelNumber", systemInfo.getModel());
                    }
                    if (systemInfo.getUuid() != null) {
                        hostJson.put("Host.UUID", systemInfo.getUuid());
                    }
                }
                
                HostCpuInfo cpuInfo = host.getHardware().getCpuInfo();
                if (cpuInfo != null) {
                    hostJson.put("Host.NoOfLogicalProcessors", cpuInfo.getNumCpuThreads());
                    // CPU packages - use try-catch for method name variations
                    int numCpuPkgs = 1;
                    // The package count is looked up by reflection under either getter name; if
                    // neither exists or the call fails, the count stays at one.
                    try {
                        Method getNumCpuPkgsMethod = null;
                        try {
                            getNumCpuPkgsMethod = cpuInfo.getClass().getMethod("getNumCpuPackages");
                        } catch (NoSuchMethodException e) {
                            try {
                                getNumCpuPkgsMethod = cpuInfo.getClass().getMethod("getNumCpuPkgs");
                            } catch (NoSuchMethodException e2) {
                                // Neither method exists, use default
                            }
                        }
                        if (getNumCpuPkgsMethod != null) {
                            Object result = getNumCpuPkgsMethod.invoke(cpuInfo);
                            if (result instanceof Integer) {
                                numCpuPkgs = (Integer) result;
                            } else if (result != null) {
                                numCpuPkgs = ((Number) result).intValue();
                            }
                        }
                    } catch (Exception e) {
                        // Use default
                    }
                    hostJson.put("Host.NoOfProcessors", numCpuPkgs);
                    if (numCpuPkgs > 0) {
                        // Both divisions truncate: 20 cores over 2 packages gives 10 cores per
                        // processor, and 40 threads over 20 cores gives 2 threads per core. With
                        // the default package count of one, cores per processor equals the total
                        // core count.
                        int coresPerProcessor = cpuInfo.getNumCpuCores() / numCpuPkgs;
                        hostJson.put("Host.CoresPerProcessor", coresPerProcessor);
                    }
                    if (cpuInfo.getNumCpuCores() > 0) {
                        int threadsPerCore = cpuInfo.getNumCpuThreads() / cpuInfo.getNumCpuCores();
                        hostJson.put("Host.ThreadsPerCore", threadsPerCore);
                    }
                    
                    // CPU Type and Speed - check if method exists
                    HostCpuPackage[] cpuPkgs = null;
                    // The CPU package array is read by reflection under either getter name; only a
                    // HostCpuPackage array is accepted, and any other result leaves CPU type and
                    // speed unset.
                    try {
                        Method getCpuPkgMethod = null;
                        try {
                            getCpuPkgMethod = cpuInfo.getClass().getMethod("getCpuPackage");
                        } catch (NoSuchMethodException e) {
                            try {
                                getCpuPkgMethod = cpuInfo.getClass().getMethod("getCpuPkg");
                            } catch (NoSuchMethodException e2) {
                                // Neither method exists
                            }
                        }
                        if (getCpuPkgMethod != null) {
                            Object result = getCpuPkgMethod.invoke(cpuInfo);
                            if (result instanceof HostCpuPackage[]) {
                                cpuPkgs = (HostCpuPackage[]) result;
                            }
                        }
                    } catch (Exception e) {
                        // CPU package info might not be available
                    }
                    // Only the first package supplies type and speed, so the description and clock
                    // speed of other sockets are not reported.
                    if (cpuPkgs != null && cpuPkgs.length > 0) {
                        HostCpuPackage cpuPkg = cpuPkgs[0];
                        if (cpuPkg.getDescription() != null) {
                            hostJson.put("Host.CPUType", cpuPkg.getDescription());
                        }
                        // CPU speed in Hz
                        long cpuHz = 0;
                        try {
                            // Hz is converted to MHz by integer division: 2600000000 Hz gives 2600
                            // Mhz; a zero or failed read leaves the speed key out.
                            cpuHz = cpuPkg.getHz();
                        } catch (Exception e) {
                            // CPU Hz might not be available
                        }
                        if (cpuHz > 0) {
                            long cpuMhz = cpuHz / 1000000;
                            hostJson.put("Host.CPUSpeed", cpuMhz + " Mhz");
                        }
                    }
                }
                
                // Memory
                long memoryBytes = host.getHardware().getMemorySize();
                // Memory is stored as a raw byte count with a B suffix, not formatted through
                // formatBytes.
                if (memoryBytes > 0) {
                    hostJson.put("Host.RAM", memoryBytes + " B");
                }
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace("Error adding host hardware info for host: " + host.getName(), e);
        }
    }

    /**
     * Runs the five host sections in a fixed order: hardware keys first, then network adapters,
     * storage devices, filesystems and datastores. Each section collector catches its own errors,
     * and empty arrays are not attached, so a host with no readable storage simply lacks those
     * keys.
     */
    private static void addHostComponents(JSONObject hostJson, HostSystem host) {
        try {
            // Add host hardware information
            addHostHardwareInfo(hostJson, host);
            
            // Add network adapters
            JSONArray networkAdapters = getNetworkAdapters(host);
            // The array-valued keys are added only when non-empty, matching the key convention
            // used for the inventory tree.
            if (networkAdapters.length() > 0) {
                hostJson.put("NetworkAdapter", networkAdapters);
            }
            
            // Add storage devices
            JSONArray storageDevices = getStorageDevices(host);
            if (storageDevices.length() > 0) {
                hostJson.put("StorageDevice", storageDevices);
            }
            
            // Add storage filesystems (disks)
            JSONArray storageFilesystems = getStorageFilesystems(host);
            if (storageFilesystems.length() > 0) {
                hostJson.put("StorageDisk", storageFilesystems);
            }
            
            // Add datastores
            JSONArray datastores = getDatastores(host);
            if (datastores.length() > 0) {
                hostJson.put("Datastore", datastores);
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace("Error adding host components for host: " + host.getName(), e);
        }
    }

    /**
     * Formats a BIOS UUID as a VMware virtual-machine serial string: dashes are removed, hex is
     * lowercased, and the 16 bytes are written as two groups of eight space-separated pairs joined
     * by a dash after a VMware- prefix. Null or wrongly sized input gives null.
     */
    static String vmwareSerialFromBiosUuid(String biosUuid) {
        if (biosUuid == null) return null;
        String hex = biosUuid.replace("-", "").toLowerCase();
        // After dash removal anything other than 32 characters is rejected; the characters
        // themselves are not checked to be hex digits.
        if (hex.length() != 32) return null;
        StringBuilder sb = new StringBuilder("VMware-");
        for (int i = 0; i < 16; i++) {
            // For the hex 0123456789abcdef0123456789abcdef the loop yields VMware-01 23 45 67 89
            // ab cd ef-01 23 45 67 89 ab cd ef: a dash after the eighth pair, spaces elsewhere and
            // nothing after the last pair.
            sb.append(hex.charAt(i*2)).append(hex.charAt(i*2 + 1));
            if (i == 7) sb.append('-');
            else if (i < 15) sb.append(' ');
        }
        return sb.toString();
    }
}
