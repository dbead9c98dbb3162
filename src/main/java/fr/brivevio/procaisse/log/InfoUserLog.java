/*
 * Gathers the till's context through setters and turns it into a map with asMap; only the
 * MarqueNFC has a getter. The map keeps a fixed order: company, city and siret come first when a
 * MarqueNFC is set, then the eight other values, each one present even when it is null.
 */
package fr.brivevio.procaisse.log;

import com.telvozo.pos.ticket.MarqueNFC;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The context of the till sent with each error: company, versions, licence and phone.
 */
public class InfoUserLog {
    private MarqueNFC marqueNFC;
    private String databaseVersion;
    private String softwareVersion;
    private String licenseEmail;
    private String licenseCompany;
    private String licenseFullName;
    private String licenseId;
    private String licenseActivationId;
    private String phoneTicket;

    public MarqueNFC getMarqueNFC() {
        return marqueNFC;
    }

    public void setMarqueNFC(MarqueNFC marqueNFC) {
        this.marqueNFC = marqueNFC;
    }

    public void setDatabaseVersion(String databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setLicenseEmail(String licenseEmail) {
        this.licenseEmail = licenseEmail;
    }

    public void setLicenseCompany(String licenseCompany) {
        this.licenseCompany = licenseCompany;
    }

    public void setLicenseFullName(String licenseFullName) {
        this.licenseFullName = licenseFullName;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public void setLicenseActivationId(String licenseActivationId) {
        this.licenseActivationId = licenseActivationId;
    }

    public void setPhoneTicket(String phoneTicket) {
        this.phoneTicket = phoneTicket;
    }

    /** Each value by name; the company's name, town and SIRET when it is known. */
    public Map<String, Object> asMap() {
        // A LinkedHashMap keeps the keys in the order they are put, so every call gives the same
        // order.
        Map<String, Object> map = new LinkedHashMap<>();
        // Without a MarqueNFC these three keys are left out entirely, unlike the keys below, which
        // are always present and may hold null.
        if (marqueNFC != null) {
            map.put("company", marqueNFC.getCompany());
            map.put("city", marqueNFC.getCity());
            map.put("siret", marqueNFC.getSiret());
        }
        // Null values are put as they are, since a LinkedHashMap accepts them.
        map.put("databaseVersion", databaseVersion);
        map.put("softwareVersion", softwareVersion);
        map.put("licenseEmail", licenseEmail);
        map.put("licenseCompany", licenseCompany);
        map.put("licenseFullName", licenseFullName);
        map.put("licenseId", licenseId);
        map.put("licenseActivationId", licenseActivationId);
        map.put("phoneTicket", phoneTicket);
        return map;
    }
}
