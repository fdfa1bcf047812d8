package com.sydanor.discoveryagentclient.activedirectory;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;

/**
 * Holds either import settings (first constructor) or one user's attributes (the others). Each
 * constructor leaves the other group null or zero.
 */
@Setter
@Getter
public class ADUserRequest {

    /**
     * Constructor for ADUserRequest.
     *
     * @param configuration          the configuration parameter
     * @param adMapJson              list of activedirectory user mapped to user infinity user sample
     *                               {"userName":"cn","firstName":"cn","email":"mail","phone":"telephoneNumber","displayName":"userPrincipalName"}
     * @param adConfigId             the adConfigId
     * @param loggedUserId           the loggedUserId
     * @param typeOfImport           type of AD Import Sync or unsync
     * @param since                  delta changes between two syncs
     * @param reflectAccountStatus   reflectAccountStatus
     * @param scheduleId             schedule Id which is used to import users in hourly or daily or once frequency
     * @param isActive               is user sync active
     */
    public ADUserRequest(ADConfig configuration, JSONObject adMapJson, Long adConfigId, String loggedUserId, int typeOfImport, long since, String scheduleId, String isActive, String reflectAccountStatus, String mailPermission) {
        // After since, the order is scheduleId, isActive, reflectAccountStatus, mailPermission.
        // All are Strings, so a swapped argument still compiles.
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


    /**
     * Constructor for ADUserRequest.
     *
     * @param firstName           first name of the active directory User
     * @param lastName            last name of the active directory User
     * @param address             address of the active directory User
     * @param displayName         displayName of active directory User
     * @param phone               , phone, mobile: a telephone number of the active directory User
     * @param email, mail         an email address of active directory User
     * @param location, l:        a location of the active directory User.
     * @param designation, title: a designation of the active directory User
     * @param reportTo            the reportTo parameter
     * @param groups              groups of the active directory User
     * @param departments         department of the active directory User
     * @param roles               role of the active directory User
     * @param primaryDepartments  primary department of the active directory User
     * @param ciOwner             ciOwner of the active directory User
     */
    public ADUserRequest(String firstName, String lastName, String address, String displayName, String phone,
                         String email, String location, String designation, String reportTo, String groups, String departments, String roles,
                         String primaryDepartments, String ciOwner) {
        // Import settings stay at defaults: typeOfImport and since are 0, configuration and the
        // ids are null.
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
        this.ciOwner = ciOwner;
    }


    public ADUserRequest(String firstName, String lastName, String address, String displayName, String phone,
                         String email, String location, String designation, String reportTo, String groups, String departments, String roles,
                         String primaryDepartments) {
        // Same as the full constructor with ciOwner null.
        this(firstName, lastName, address, displayName, phone, email, location, designation, reportTo, groups, departments, roles,
                primaryDepartments, null);
    }


    public ADUserRequest() {
        // Every field starts null or zero, to be filled through the Lombok setters.
        super();
    }


    /**
     * Fields are package-private. Other classes go through the generated getters and setters.
     */
    ADConfig configuration;


    JSONObject adMapJson;

    Long adConfigId;

    String loggedUserId;

    int typeOfImport;

    /**
     * Stays 0 when the object is built from user attributes.
     */
    long since;

    String scheduleId;

    /**
     * A String, not a boolean. Callers must compare its text.
     */
    String isActive;

    String reflectAccountStatus;

    String mailPermission;

    /**
     * No constructor sets type; only the setter does.
     */
    String type;


    /**
     * first name of the active directory User
     */
    String firstName;


    /**
     * last name of the active directory User
     */
    String lastName;


    /**
     * address of the active directory User
     */
    String address;


    /**
     * displayName of active directory User
     */
    String displayName;


    /**
     * , phone, mobile: a telephone number of the active directory User
     */
    String phone;


    /**
     * email, mail: an email address of active directory User
     */
    String email;


    /**
     * location, l: a location of the active directory User.
     */
    String location;


    /**
     * designation, title: a designation of the active directory User
     */
    String designation;


    /**
     * reportTo of active directory User
     */
    String reportTo;


    /**
     * groups of the active directory User
     */
    String groups;


    /**
     * department of the active directory User
     */
    String departments;


    /**
     * role of the active directory User
     */
    String roles;


    /**
     * primary department of the active directory User
     */
    String primaryDepartments;


    /**
     * ciOwner of the active directory User
     */
    String ciOwner;
}
