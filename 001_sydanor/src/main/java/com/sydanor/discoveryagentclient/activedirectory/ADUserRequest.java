package com.sydanor.discoveryagentclient.activedirectory;

import lombok.Setter;

import org.json.JSONObject;

public class ADUserRequest {

	@Setter
	ADConfig configuration;
	@Setter
	JSONObject adMapJson;
	@Setter
	Long adConfigId;
	@Setter
	String loggedUserId;
	@Setter
	int typeOfImport;
	@Setter
	long since;
	@Setter
	String scheduleId;
	@Setter
	String isActive;
	@Setter
	String reflectAccountStatus;
	@Setter
	String mailPermission;
	@Setter
	String type;
	@Setter
	String firstName;
	@Setter
	String lastName;
	@Setter
	String address;
	@Setter
	String displayName;
	@Setter
	String phone;
	@Setter
	String email;
	@Setter
	String location;
	@Setter
	String designation;
	@Setter
	String reportTo;
	@Setter
	String groups;
	@Setter
	String departments;
	@Setter
	String roles;
	@Setter
	String primaryDepartments;
	
	public ADUserRequest(ADConfig configuration, JSONObject adMapJson, Long adConfigId, String loggedUserId, int typeOfImport, long since, String scheduleId, String isActive, String reflectAccountStatus, String mailPermission) {
		super();
		this.configuration = configuration;
		this.adMapJson = adMapJson;
		this.adConfigId = adConfigId;
		this.loggedUserId = loggedUserId;
		this.typeOfImport = typeOfImport;
		this.since = since;
		this.scheduleId = scheduleId;
		this.isActive = isActive;
		this.reflectAccountStatus = reflectAccountStatus;
		this.mailPermission = mailPermission;
	}
	
	public ADUserRequest(String firstName, String lastName, String address, String displayName, String phone, String email, String location,
			String designation, String reportTo, String groups, String departments, String roles, String primaryDepartments) {
		super();
		this.firstName = firstName;
		this.lastName = lastName;
		this.address = address;
		this.displayName = displayName;
		this.phone = phone;
		this.email = email;
		this.location = location;
		this.designation = designation;
		this.reportTo = reportTo;
		this.groups = groups;
		this.departments = departments;
		this.roles = roles;
		this.primaryDepartments = primaryDepartments;
	}
	
	public ADUserRequest() {
		super();
	}
	
	public ADConfig getConfiguration() {
		return configuration;
	}
	public JSONObject getAdMapJson() {
		return adMapJson;
	}
	public Long getAdConfigId() {
		return adConfigId;
	}
	public String getLoggedUserId() {
		return loggedUserId;
	}
	public int getTypeOfImport() {
		return typeOfImport;
	}
	public long getSince() {
		return since;
	}
	public String getScheduleId() {
		return scheduleId;
	}
	public String getIsActive() {
		return isActive;
	}
	public String getReflectAccountStatus() {
		return reflectAccountStatus;
	}
	public String getMailPermission() {
		return mailPermission;
	}
	public String getType() {
		return type;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getAddress() {
		return address;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getPhone() {
		return phone;
	}
	public String getEmail() {
		return email;
	}
	public String getLocation() {
		return location;
	}
	public String getDesignation() {
		return designation;
	}
	public String getReportTo() {
		return reportTo;
	}
	public String getGroups() {
		return groups;
	}
	public String getDepartments() {
		return departments;
	}
	public String getRoles() {
		return roles;
	}
	public String getPrimaryDepartments() {
		return primaryDepartments;
	}
}
