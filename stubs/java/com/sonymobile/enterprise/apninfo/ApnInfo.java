/*
 * Stand-in for the APN record of Sony's enterprise API (see support/EnterpriseSupport): the fields
 * the agent sets and reads; the id is given when Configuration.addApn stores the APN.
 */
package com.sonymobile.enterprise.apninfo;

public class ApnInfo {
    private int id = -1;
    private int carrierEnabled = 1;
    private String apn, authType, mmsc, mmsport, mmsproxy, name, password, port, protocol, proxy, server,
            type, user, mcc, mnc, numeric, mvnoType, mvnoMatchData;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getApn() { return apn; }
    public void setApn(String apn) { this.apn = apn; }
    public String getAuthType() { return authType; }
    public void setAuthType(String authType) { this.authType = authType; }
    public int getCarrierEnabled() { return carrierEnabled; }
    public void setCarrierEnabled(int carrierEnabled) { this.carrierEnabled = carrierEnabled; }
    public String getMmsc() { return mmsc; }
    public void setMmsc(String mmsc) { this.mmsc = mmsc; }
    public String getMmsport() { return mmsport; }
    public void setMmsport(String mmsport) { this.mmsport = mmsport; }
    public String getMmsproxy() { return mmsproxy; }
    public void setMmsproxy(String mmsproxy) { this.mmsproxy = mmsproxy; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getProxy() { return proxy; }
    public void setProxy(String proxy) { this.proxy = proxy; }
    public String getServer() { return server; }
    public void setServer(String server) { this.server = server; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getMcc() { return mcc; }
    public void setMcc(String mcc) { this.mcc = mcc; }
    public String getMnc() { return mnc; }
    public void setMnc(String mnc) { this.mnc = mnc; }
    public void setNumeric(String numeric) { this.numeric = numeric; }
    public void setMvnoType(String mvnoType) { this.mvnoType = mvnoType; }
    public void setMvnoMatchData(String mvnoMatchData) { this.mvnoMatchData = mvnoMatchData; }
}
