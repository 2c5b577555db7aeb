package com.evsanix.app;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/** The app's HTTP client: host names are resolved over DNS-over-HTTPS. */
final class SecureDns {
    private static final OkHttpClient BOOTSTRAP = new OkHttpClient();
    static final OkHttpClient PANEL = BOOTSTRAP.newBuilder()
        .dns(new DnsOverHttps.Builder().client(BOOTSTRAP)
            .url(HttpUrl.get("https://dns.google/dns-query")).build())
        .build();

    private SecureDns() {}
}
