/*
 * Walks one host's SNMP subtrees .1.3.6.1.2.1.0 to .1.3.6.1.2.1.246 and, if any of them answered,
 * .1.3.6.1.4. It returns the results as a JSONObject keyed by subtree OID, where each value is an
 * array of OID, Value and Type entries. The constructors only store the host, port, version and
 * either a community string or a Credential. doSnmpBulkWalk then picks the community and version,
 * opens one UDP transport and Snmp session, and calls walk once per subtree with a v1 or v2c
 * target. walk runs an asynchronous TreeUtils walk but blocks until its listener reports
 * completion, so subtrees are fetched strictly one after another.
 */
package com.sydanor.discoveryagentclient.SNMPFacade;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.Credential;

import java.io.IOException;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

public class SNMPHostWalk {

    /**
     * Joined with Host_port as "address/port" to build the UdpAddress of every target.
     */
    private String Host_IpAddress = null;
    /**
     * Used as the community string only when no Credential was supplied.
     */
    private String Host_Community = null;
    private int Host_port;
    /**
     * Compared case-insensitively with "v2c", "v2" and "v1"; doSnmpBulkWalk sets it to "V2C" when
     * it is null and a community was found, so its value can change between calls.
     */
    private String Host_SnmpVersion = null;
    /**
     * Created afresh by each doSnmpBulkWalk call, read by walk through TreeUtils, and closed at
     * the end of doSnmpBulkWalk.
     */
    private Snmp SnmpInstance;
    /**
     * When non-null it takes precedence over Host_Community.
     */
    private Credential credential = null;

    public SNMPHostWalk() {

    }

    public SNMPHostWalk(String IpAddress, int port, String Community, String SnmpVersion) {

        Host_IpAddress = IpAddress;
        Host_Community = Community;
        Host_port = port;
        Host_SnmpVersion = SnmpVersion;

    }

    /**
     * Host_Community stays null here, so the community can come only from the credential.
     */
    public SNMPHostWalk(String IpAddress, int port, String SnmpVersion, Credential suppliedCredential) {
        this.Host_IpAddress = IpAddress;
        this.Host_port = port;
        this.Host_SnmpVersion = SnmpVersion;
        this.credential = suppliedCredential;
    }

    /**
     * This method doSnmpBulkWalk used to do walk for IP address
     *
     * @throws IOException
     */
    public JSONObject doSnmpBulkWalk() throws IOException {


        // The transport must be listening before the first walk, or responses would never be
        // received.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
        SnmpInstance = new Snmp(transport);

        // Listen for any responses
        transport.listen();

        // Each pass of the subtree loop appends ".i" to this root.
        String rootOId = ".1.3.6.1.2.1";

        JSONObject JSONData = new JSONObject();

        // Stays null when neither an SNMP credential nor a non-empty community is available.
        String password = null;

        if (credential != null) {
            // The password of an SNMP credential serves as the community string.
            if (credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP)) {
                password = credential.getPassword();
                if (this.Host_SnmpVersion == null) {
                    this.Host_SnmpVersion = "V2C";
                }
            } else if (credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP_V_3)) {

                // SNMP v3
            }

        } else {
            if (Host_Community != null && !Host_Community.isEmpty()) {
                password = Host_Community;
                if (this.Host_SnmpVersion == null) {
                    this.Host_SnmpVersion = "V2C";
                }
            }
        }


        if (Host_SnmpVersion.equalsIgnoreCase("v2c") || Host_SnmpVersion.equalsIgnoreCase("v2")) {

            // gotData turns true once any subtree answered, noDatatimes counts empty subtrees, and
            // breakHappened records that the walk fell back to SNMP v1.
            boolean gotData = false;
            int noDatatimes = 0, i;
            boolean breakHappened = false;

            for (i = 0; i < 247; i++) {

                StringBuilder sb = new StringBuilder(rootOId);
                sb.append(".").append(i);

                OID oid = new OID(sb.toString());
                JSONArray JArray = new JSONArray();

                JSONArray[] jsonArray;

                // After the fallback, every remaining walk, including .1.3.6.1.4, uses v1 targets.
                if (breakHappened) {
                    jsonArray = walk(oid, getV1CommunityTarget(password));
                } else {
                    jsonArray = walk(oid, getV2CommunityTarget(password));
                }

                // Each element is one response's bindings; they are flattened into JArray under
                // the subtree's OID string, so subtrees that got no response add no key.
                if (jsonArray.length > 0) {
                    for (JSONArray jArray : jsonArray) {
                        for (Object o : jArray) {
                            JSONObject binding = (JSONObject) o;
                            String oidString = binding.get("oid").toString();
                            String valueString = binding.get("value").toString();
                            // walk stores the binding's syntax as an int; it is read back here
                            // through its string form and converted by
                            // VariableType.getVariableType.
                            String valueType = VariableType.getVariableType(Integer.parseInt(binding.get("type").toString()));

                            JSONObject entry = new JSONObject();
                            entry.put("OID", oidString);
                            entry.put("Value", valueString);
                            entry.put("Type", valueType);
                            JArray.put(entry);
                        }
                        gotData = true;
                    }
                    JSONData.put(sb.toString(), JArray);
                } else {
                    // After data has arrived, empty subtrees still count here but neither branch
                    // below fires, so all remaining indexes are walked.
                    noDatatimes++;

                    // No v2c answer at all so far: restart the walk with SNMP v1
                    if (!gotData && !breakHappened && (noDatatimes > 11 && noDatatimes == (i + 1))) {
                        // This holds only when every subtree so far was empty and there were at
                        // least 12 of them: at i = 11, noDatatimes is 12, which equals i + 1.
                        // Setting i to -1 lets the loop increment restart at 0, and resetting the
                        // counter gives v1 its own 12 tries.
                        breakHappened = true;
                        i = -1;
                        noDatatimes = 0;
                    } else if (!gotData && breakHappened && noDatatimes > 11) {

                        // If v1 also gets no data, the twelfth empty subtree ends the loop, so an
                        // unresponsive host costs 24 empty walks in all.
                        break;

                    }

                }

            }

            //Walk for .1.3.6.1.4 only if data was received under .1.3.6.1.2.1

            OID oid = new OID(".1.3.6.1.4");
            // Stays null when no subtree answered, so .1.3.6.1.4 is then neither walked nor added
            // to the result.
            JSONArray jsonArray[] = null;
            JSONArray JArray = new JSONArray();

            if (breakHappened) {
                if (gotData) {
                    jsonArray = walk(oid, getV1CommunityTarget(password));
                }
            } else {
                if (gotData) {
                    jsonArray = walk(oid, getV2CommunityTarget(password));
                }
            }

            if (jsonArray != null) {
                for (JSONArray jArray : jsonArray) {
                    for (int j = 0; j < jArray.length(); j++) {
                        JSONObject binding = (JSONObject) jArray.get(j);
                        String oidString = binding.get("oid").toString();
                        String valueString = binding.get("value").toString();
                        String valueType = VariableType.getVariableType(Integer.parseInt(binding.get("type").toString()));

                        JSONObject entry = new JSONObject();
                        entry.put("OID", oidString);
                        entry.put("Value", valueString);
                        entry.put("Type", valueType);
                        JArray.put(entry);
                    }
                }
                JSONData.put(oid.toString(), JArray);
            }
        } else if (Host_SnmpVersion.equalsIgnoreCase("v1")) {
            // Same scheme as the v2c path, but with v1 targets from the start and no fallback.
            boolean gotData = false;
            int noDatatimes = 0, i;
            for (i = 0; i < 247; i++) {
                StringBuilder sb = new StringBuilder(rootOId);
                sb.append(".").append(i);
                System.out.println("OID for walk " + sb.toString());
                OID oid = new OID(sb.toString());
                JSONArray jArraySNMPWalk = new JSONArray();
                JSONArray jsonArray[] = walk(oid, getV1CommunityTarget(password));

                if (jsonArray.length > 0) {
                    for (JSONArray jArray : jsonArray) {
                        for (int j = 0; j < jArray.length(); j++) {
                            JSONObject binding = (JSONObject) jArray.get(j);
                            String oidString = binding.get("oid").toString();
                            String valueString = binding.get("value").toString();
                            String valueType = VariableType.getVariableType(Integer.parseInt(binding.get("type").toString()));

                            JSONObject entry = new JSONObject();
                            entry.put("OID", oidString);
                            entry.put("Value", valueString);
                            entry.put("Type", valueType);
                             Objects.requireNonNull(jArraySNMPWalk).put(entry);
                        }
                    }

                    gotData = true;

                    JSONData.put(sb.toString(), jArraySNMPWalk);
                } else {
                    noDatatimes++;

                    // This stops the loop when the first 12 subtrees all came back empty (at i =
                    // 11 with noDatatimes = 12); after any data, empty subtrees no longer end it.
                    if (!gotData && noDatatimes > 11 && noDatatimes == (i + 1)) {

                        break;
                    }

                }

            }
            //Walk for .1.3.6.1.4 only if data was received under .1.3.6.1.2.1
            OID oid = new OID(".1.3.6.1.4");
            // .1.3.6.1.4 is walked only when some numbered subtree returned data.
            if (gotData) {
                JSONArray JArray = new JSONArray();
                JSONArray jsonArray[] = walk(oid, getV1CommunityTarget(password));
                for (JSONArray jArray : jsonArray) {
                    for (int j = 0; j < jArray.length(); j++) {
                        JSONObject binding = (JSONObject) jArray.get(j);
                        String oidString = binding.get("oid").toString();
                        String valueString = binding.get("value").toString();
                        String valueType = VariableType.getVariableType(Integer.parseInt(binding.get("type").toString()));
                        JSONObject entry = new JSONObject();
                        entry.put("OID", oidString);
                        entry.put("Value", valueString);
                        entry.put("Type", valueType);
                        JArray.put(entry);
                    }
                }
                JSONData.put(oid.toString(), JArray);
            }
        }

        // The listening transport and the session are both closed, so a new doSnmpBulkWalk call
        // must create them again.
        transport.close();
        SnmpInstance.close();

        return JSONData;
    }

    /**
     * Returns a version 2c community target
     *
     * @return Target to get response
     */
    private Target getV2CommunityTarget(String password) {

        // UdpAddress parses the "address/port" form.
        Address address = new UdpAddress(Host_IpAddress + "/" + Host_port);

        CommunityTarget targetV2 = new CommunityTarget();
        targetV2.setCommunity(new OctetString(password));
        targetV2.setAddress(address);
        // SNMP4J timeouts are in milliseconds; with 2 retries a request can wait about 3 × 300 =
        // 900 ms before it times out.
        targetV2.setTimeout(300);
        targetV2.setRetries(2);
        targetV2.setVersion(SnmpConstants.version2c);

        return targetV2;

    }

    /**
     * Returns a version 1 community target
     *
     * @return Target to get response
     */
    private Target getV1CommunityTarget(String password) {
        Address address = new UdpAddress(Host_IpAddress + "/" + Host_port);

        CommunityTarget targetV1 = new CommunityTarget();
        // The same community is used for v1 and v2c, so the fallback changes only the protocol
        // version.
        targetV1.setCommunity(new OctetString(password));

        targetV1.setAddress(address);
        targetV1.setTimeout(300);
        targetV1.setRetries(2);
        targetV1.setVersion(SnmpConstants.version1);

        return targetV1;

    }

    /**
     * Walks the subtree under oid with target and returns one JSONArray per listener event that
     * carried bindings. Each entry in those arrays holds oid, value and type.
     */
    private JSONArray[] walk(OID oid, Target target) {
        // Used only for the completion log line printed by the listener.
        final WalkCounts counts = new WalkCounts();
        final long startTime = System.nanoTime();

        Vector<VariableBinding> snapshot = new Vector<VariableBinding>();

        // Filled by the listener and read by this thread only after the wait has ended.
        final Vector<JSONArray> jsonData = new Vector<JSONArray>();

        // TreeUtils asks the factory for each request PDU; createPDU(Target) supplies an empty PDU
        // that TreeUtils fills in.
        TreeUtils treeUtil = new TreeUtils(SnmpInstance, new PDUFactory() {
            @Override
            public PDU createPDU(MessageProcessingModel messageProcessingModel) {
                return null;
            }

            @Override
            public PDU createPDU(Target t) {
                return new PDU();
            }
        });

        TreeListener treeListener = new TreeListener() {
            private boolean finished;

            @Override
            public boolean next(TreeEvent e) {
                // Every event counts as one request, including the final one passed in from
                // finished.
                counts.requests++;
                JSONArray oidArray = new JSONArray();

                if (e.getVariableBindings() != null) {
                    VariableBinding[] vbs = e.getVariableBindings();
                    counts.objects += vbs.length;
                    for (VariableBinding vb : vbs) {
                        snapshot.add(vb);


                        JSONObject oidValue = new JSONObject();
                        oidValue.put("oid", vb.getOid());
                        oidValue.put("value", vb.toValueString());
                        // The numeric syntax code is what doSnmpBulkWalk later turns into a type
                        // name.
                        oidValue.put("type", vb.getSyntax());
                        oidArray.put(oidValue);


                    }

                    jsonData.add(oidArray);

                }

                // Returning true asks TreeUtils to keep walking.
                return true;
            }

            @Override
            public boolean isFinished() {
                return finished;
            }

            @Override
            public void finished(TreeEvent e) {
                // The final event can still carry bindings, so it is passed to next to keep and
                // count them.
                if ((e.getVariableBindings() != null)
                        && (e.getVariableBindings().length > 0))
                    next(e);
                System.out.println("Walk completed in "
                        + ((System.nanoTime() - startTime) / 1000000L) + " ms, "
                        + counts.objects + " objects received in " + counts.requests
                        + " requests");
                if (e.isError()) {
                    System.out
                            .println("The following error occurred during walk: "
                                    + e.getErrorMessage());
                }
                // The flag is set before notify, and the waiting loop re-checks it, so a spurious
                // wakeup does not end the wait early.
                this.finished = true;
                synchronized (this) {
                    this.notify();
                }
            }
        };
        // Block until the listener reports the walk as finished
        synchronized (treeListener) {
            // This thread holds the listener's lock when the walk starts, so finished cannot
            // notify until wait has released the lock.
            treeUtil.getSubtree(target, oid, null, treeListener);
            try {
                while (!treeListener.isFinished()) {
                    treeListener.wait();
                }
            } catch (InterruptedException ex) {
                // The interrupt flag is restored, and the method returns whatever was collected so
                // far, which may be a partial subtree.
                Thread.currentThread().interrupt();
            }

        }

        // Returns an empty array when no event carried bindings, which doSnmpBulkWalk counts as an
        // empty subtree.
        return jsonData.toArray(new JSONArray[jsonData.size()]);
    }

    /**
     * Counts the requests sent and the objects received during a walk
     */
    private static class WalkCounts {
        /**
         * requests counts listener events and objects counts the bindings received; both are shown
         * only in the log.
         */
        public int requests;
        public int objects;
    }

}
