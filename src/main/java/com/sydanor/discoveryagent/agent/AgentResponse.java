package com.sydanor.discoveryagent.agent;

import lombok.Generated;

public class AgentResponse {

    Boolean status;

    String agentId;

    String ipAddress;

    String requestId;

    String data;


    public AgentResponse(){

    }

    public AgentResponse(String agentId, String ipAddress, String requestId, String data, Boolean status) {
        this.agentId = agentId;
        this.ipAddress = ipAddress;
        this.requestId = requestId;
        this.data = data;
        this.status = status;
    }

    @Generated
    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    @Generated
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Generated
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Generated
    public void setData(String data) {
        this.data = data;
    }

    @Generated
    public void setStatus(Boolean status) {
        this.status = status;
    }

    @Generated
    public String getAgentId() {
        return agentId;
    }

    @Generated
    public String getIpAddress() {
        return ipAddress;
    }

    @Generated
    public String getRequestId() {
        return requestId;
    }

    @Generated
    public String getData() {
        return data;
    }

    @Generated
    public Boolean getStatus() {
        return status;
    }


}
