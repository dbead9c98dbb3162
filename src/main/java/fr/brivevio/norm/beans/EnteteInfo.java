/*
 * Carries the header of one printed document as twenty values that are fixed in the constructor.
 * They are the till and document number, the version and print count, the company's identity and
 * address, the document's date, type and line count, its ticket, and its header, footer, status
 * and comment texts. There are only getters, so a changed header means a new instance.
 */
package fr.brivevio.norm.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * The fiscal header of a printed document: the till, the document number, the company, the ticket it is about.
 */
public class EnteteInfo implements Serializable {
    /**
     * Kept fixed so that serialized headers still deserialize after compatible field changes;
     * changing it makes the ones already written unreadable.
     */
    private static final long serialVersionUID = 1L;
    private final String caisse;
    private final String numDoc;
    private final String version;
    private final int nbImpression;
    private final String company;
    private final String adresse1;
    private final String zipCode;
    private final String city;
    private final String country;
    private final String siret;
    private final String codeNAF;
    private final String intraTVA;
    private final Date date;
    private final String typeDoc;
    private final int nbLines;
    private final String ticketId;
    private final String header;
    private final String footer;
    private final String status;
    private final String comment;

    /**
     * Most of these parameters are adjacent Strings, so swapping two of them still compiles; keep
     * callers in this exact order.
     */
    public EnteteInfo(String caisse, String numDoc, String version, int nbImpression, String company, String adresse1,
            String zipCode, String city, String country, String siret, String codeNAF, String intraTVA, Date date,
            String typeDoc, int nbLines, String ticketId, String header, String footer, String status, String comment) {
        this.caisse = caisse;
        this.numDoc = numDoc;
        this.version = version;
        this.nbImpression = nbImpression;
        this.company = company;
        this.adresse1 = adresse1;
        this.zipCode = zipCode;
        this.city = city;
        this.country = country;
        this.siret = siret;
        this.codeNAF = codeNAF;
        this.intraTVA = intraTVA;
        // The Date passed in is kept as the same object and getDate returns it as is, so changing
        // that Date elsewhere changes this header's date too.
        this.date = date;
        this.typeDoc = typeDoc;
        this.nbLines = nbLines;
        this.ticketId = ticketId;
        this.header = header;
        this.footer = footer;
        this.status = status;
        this.comment = comment;
    }

    public String getCaisse() {
        return caisse;
    }

    public String getNumDoc() {
        return numDoc;
    }

    public String getVersion() {
        return version;
    }

    public int getNbImpression() {
        return nbImpression;
    }

    public String getCompany() {
        return company;
    }

    public String getAdresse1() {
        return adresse1;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getSiret() {
        return siret;
    }

    public String getCodeNAF() {
        return codeNAF;
    }

    public String getIntraTVA() {
        return intraTVA;
    }

    public Date getDate() {
        return date;
    }

    public String getTypeDoc() {
        return typeDoc;
    }

    public int getNbLines() {
        return nbLines;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getHeader() {
        return header;
    }

    public String getFooter() {
        return footer;
    }

    public String getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }
}
