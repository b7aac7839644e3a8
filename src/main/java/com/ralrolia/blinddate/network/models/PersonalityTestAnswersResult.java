/*
 * Holds the outcome of a personality test: a status, the text fields desc, jobs, ipna, ipca and
 * ipre, and the four int values ebar, sbar, tbar and jbar. Accessors store and return values
 * unchanged, and toString prints all ten fields. Only strings and ints are stored, so Java
 * serialization covers every field.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

public class PersonalityTestAnswersResult implements Serializable {
    /**
     * This status is separate from the status in PersonalityTestAnswersResponse, and the two are
     * set independently of each other.
     */
    private String status;
    private String desc;
    private String jobs;
    private String ipna;
    private String ipca;
    private String ipre;
    /**
     * The four ints default to 0. No range is checked, so any int, including a negative one, is
     * accepted.
     */
    private int ebar;
    private int sbar;
    private int tbar;
    private int jbar;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getJobs() {
        return jobs;
    }

    public void setJobs(String jobs) {
        this.jobs = jobs;
    }

    public String getIpna() {
        return ipna;
    }

    public void setIpna(String ipna) {
        this.ipna = ipna;
    }

    public String getIpca() {
        return ipca;
    }

    public void setIpca(String ipca) {
        this.ipca = ipca;
    }


    public String getIpre() {
        return ipre;
    }

    public void setIpre(String ipre) {
        this.ipre = ipre;
    }

    public int getEbar() {
        return ebar;
    }

    public void setEbar(int ebar) {
        this.ebar = ebar;
    }

    public int getSbar() {
        return sbar;
    }

    public void setSbar(int sbar) {
        this.sbar = sbar;
    }

    public int getTbar() {
        return tbar;
    }

    public void setTbar(int tbar) {
        this.tbar = tbar;
    }

    public int getJbar() {
        return jbar;
    }

    public void setJbar(int jbar) {
        this.jbar = jbar;
    }


    @Override
    public String toString() {
        return "PersonalityTestAnswersResult{" +
                "status='" + status + '\'' +
                ", desc='" + desc + '\'' +
                ", jobs='" + jobs + '\'' +
                ", ipna='" + ipna + '\'' +
                ", ipca='" + ipca + '\'' +
                ", ipre='" + ipre + '\'' +
                ", ebar=" + ebar +
                ", sbar=" + sbar +
                ", tbar=" + tbar +
                ", jbar=" + jbar +
                '}';
    }
}
