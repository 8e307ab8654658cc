package com.sun.java.browser.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the browser plug-in's proxy lookup: hands on to java.net.ProxySelector.getDefault().
 * A direct connection gives an empty array.
 */
public class ProxyService {

    public static ProxyInfo[] getProxyInfo(URL url) throws Exception {
        List<ProxyInfo> found = new ArrayList<ProxyInfo>();
        for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
            if (proxy.type() != Proxy.Type.DIRECT && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                found.add(new ProxyInfo(address.getHostString(), address.getPort()));
            }
        }
        return found.toArray(new ProxyInfo[0]);
    }
}
