/*
 * Implements an OkHttp Dns that, when the network_compat setting is on, resolves host names
 * through two DNS-over-HTTPS JSON providers before trying the system resolver. Successful answers
 * go into a per-host cache shared across threads and kept for two minutes. The internal resolver
 * client answers the providers' own host names itself, so its requests do not re-enter this
 * lookup. With the setting off, or for numeric and localhost names, the system resolver is used
 * directly.
 */
package ru.jaltador.films;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded HTTPS DNS fallback for opt-in network compatibility. */
final class ResilientDns implements Dns {
    /**
     * Entries expire by their until time, and the whole map is cleared once it holds more than 128
     * hosts.
     */
    final Map<String, Entry> cache = new ConcurrentHashMap<>();
    final Context appContext;
    /**
     * Connect and read timeouts of 3 seconds bound each provider attempt.
     */
    final OkHttpClient resolver;

    ResilientDns(Context context, SSLSocketFactory socketFactory, X509TrustManager trustManager) {
        appContext = context.getApplicationContext();
        resolver = new OkHttpClient.Builder()
                .sslSocketFactory(socketFactory, trustManager)
                .dns(host -> host.equals("dns.google") ? Arrays.asList(
                        InetAddress.getByAddress(new byte[]{}),
                        InetAddress.getByAddress(new byte[]{})) :
                        host.equals("cloudflare-dns.com") ? Arrays.asList(
                                InetAddress.getByAddress(new byte[]{}),
                                InetAddress.getByAddress(new byte[]{})) :
                                Dns.SYSTEM.lookup(host))
                .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
    }

    /**
     * The setting is read on every call, so switching it takes effect without rebuilding this
     * object.
     */
    @Override public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (!appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("network_compat", false)
                || hostname.matches("[0-9.]+") || hostname.equals("localhost")) return Dns.SYSTEM.lookup(hostname);
        Entry cached = cache.get(hostname);
        // Expired entries stay in the map until this host is stored again or the map is cleared.
        if (cached != null && cached.until > System.currentTimeMillis()) return cached.addresses;
        String[] endpoints = {"https://dns.google/resolve?name=", "https://cloudflare-dns.com/dns-query?name="};
        for (String endpoint : endpoints) {
            // Checking before each provider stops a cancelled call between attempts.
            if (Thread.currentThread().isInterrupted()) throw new UnknownHostException("interrupted");
            try (Response response = resolver.newCall(new Request.Builder()
                    .url(endpoint + URLEncoder.encode(hostname, "UTF-8") + "&type=A&edns_client_subnet=0.0.0.0/0")
                    .header("Accept", "application/dns-json").build()).execute()) {
                // contentLength is -1 when the length is unknown, so only declared bodies over 64
                // KiB are refused here.
                if (!response.isSuccessful() || response.body() == null || response.body().contentLength() > 65536) {
                    throw new IOException("DNS response");
                }
                JSONArray answers = new JSONObject(response.body().string()).optJSONArray("Answer");
                List<InetAddress> found = new ArrayList<>();
                if (answers != null) for (int i = 0; i < answers.length(); i++) {
                    JSONObject answer = answers.getJSONObject(i);
                    String value = answer.optString("data");
                    // Type 1 is a DNS A record. Requiring a dotted numeric value means getByName
                    // parses it locally rather than starting another lookup.
                    if (answer.optInt("type") == 1 && value.matches("[0-9.]+")) {
                        InetAddress address = InetAddress.getByName(value);
                        // Loopback, wildcard and link-local answers are dropped, so a reply made
                        // only of them counts as empty.
                        if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()
                                && !address.isLinkLocalAddress()) found.add(address);
                    }
                }
                // The catch below swallows this, so an empty answer moves on to the next provider.
                if (found.isEmpty()) throw new UnknownHostException(hostname);
                // Keep the cache small.
                if (cache.size() > 128) cache.clear();
                // 120_000 ms gives each cached answer a two-minute lifetime.
                cache.put(hostname, new Entry(found, System.currentTimeMillis() + 120_000L));
                return found;
            } catch (Exception error) {
                // Try the next independent provider.
                if (Net.cancelled(error)) throw new UnknownHostException("interrupted");
            }
        }
        // Last resort only for ordinary names. A hostile local resolver must not turn a public host into loopback.
        Diagnostics.record(appContext, "encrypted_dns_fallback", hostname);
        // Reached only after both providers failed or returned no usable address.
        List<InetAddress> systemAddresses = Dns.SYSTEM.lookup(hostname);
        for (InetAddress address : systemAddresses) {
            // A single loopback or wildcard address rejects the whole result, not just that entry.
            if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
                throw new UnknownHostException("Public hostname resolves to loopback: " + hostname);
            }
        }
        return systemAddresses;
    }

    /**
     * until is an absolute System.currentTimeMillis time, not a duration.
     */
    static final class Entry {
        final List<InetAddress> addresses;
        final long until;

        Entry(List<InetAddress> addresses, long until) {
            this.addresses = addresses;
            this.until = until;
        }
    }
}
