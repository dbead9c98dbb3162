/*
 * Holds five licence strings fixed at construction and hands each back unchanged through its
 * getter; nothing is checked, so any of them may be null or empty exactly as given.
 */
package com.telvozo.pos.forms;

/**
 * The licence of the till: its holder and its ids.
 */
public class LicenseText {
    private final String userEMail;
    private final String userCompany;
    private final String userFullName;
    private final String licenseID;
    private final String activationID;

    /**
     * All five parameters are strings, so callers must keep the order e-mail, company, full name,
     * licence id, activation id; swapping two still compiles.
     */
    public LicenseText(String userEMail, String userCompany, String userFullName, String licenseID, String activationID) {
        this.userEMail = userEMail;
        this.userCompany = userCompany;
        this.userFullName = userFullName;
        this.licenseID = licenseID;
        this.activationID = activationID;
    }

    public String getUserEMail() {
        return userEMail;
    }

    public String getUserCompany() {
        return userCompany;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getLicenseID() {
        return licenseID;
    }

    public String getActivationID() {
        return activationID;
    }
}
