/*
 * Mutable holder for an agent's reply: agent id, IP address, request id, a data string and a
 * Boolean status. It is filled either through the five-argument constructor or through the
 * setters, and read back through the matching getters.
 */
package com.sydanor.discoveryagent.agent;

public class AgentResponse {

    Boolean status;

    String agentId;

    String ipAddress;

    String requestId;

    String data;


    /**
     * The no-argument constructor leaves every field null, status included, so callers reading
     * getStatus must allow for null as well as true and false.
     */
    public AgentResponse(){

    }

    public AgentResponse(String agentId, String ipAddress, String requestId, String data, Boolean status) {
        this.agentId = agentId;
        this.ipAddress = ipAddress;
        this.requestId = requestId;
        this.data = data;
        this.status = status;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getData() {
        return data;
    }

    public Boolean getStatus() {
        return status;
    }


}
