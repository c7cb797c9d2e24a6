/* Stand-in for the Knox SDK's proxy description (host, port, exclusion list). */
package com.samsung.android.knox.net;

import java.util.List;

public class ProxyProperties {
    private String hostname;
    private int portNumber;
    private List<String> exclusionList;

    public String getHostname() { return hostname; }
    public void setHostname(String hostname) { this.hostname = hostname; }
    public int getPortNumber() { return portNumber; }
    public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
    public List<String> getExclusionList() { return exclusionList; }
    public void setExclusionList(List<String> exclusionList) { this.exclusionList = exclusionList; }
}
