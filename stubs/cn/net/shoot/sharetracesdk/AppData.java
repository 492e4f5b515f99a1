// Stand-in for the ShareTrace SDK's install data (vendor service, not rebuilt).
package cn.net.shoot.sharetracesdk;

public class AppData {
    public String paramsData;
    public String channel;

    public AppData(String paramsData, String channel) {
        this.paramsData = paramsData;
        this.channel = channel;
    }
}
