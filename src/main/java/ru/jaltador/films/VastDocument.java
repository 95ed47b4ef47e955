package ru.jaltador.films;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class VastDocument {
    static final class Plan {
        int sequence;
        final Map<String, List<String>> tracking = new HashMap<>();
        String wrapper = "", media = "", failure = "";

        void add(String event, String url) {
            String clean = url.trim();
            if (secureUrl(clean)) tracking.computeIfAbsent(event, ignored -> new ArrayList<>()).add(clean);
        }
    }

    /** HTTPS only, without user info, local hosts or IP literals. */
    static boolean secureUrl(String value) {
        try {
            URI uri = new URI(value.replace("[ERRORCODE]", "405").replace("[CACHEBUSTING]", "12345678"));
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null && !host.equalsIgnoreCase("localhost")
                    && !host.endsWith(".local") && !host.contains(":") && !host.matches("[0-9.]+") && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static NodeList nodes(Element parent, String name) {
        return parent.getElementsByTagNameNS("*", name);
    }

    private static String first(Element parent, String name) {
        NodeList found = nodes(parent, name);
        return found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
    }

    private static Document document(byte[] body) throws Exception {
        if (body.length > 512 * 1024) throw new IOException("vast_too_large");
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT);
        String xml = decoder.decode(ByteBuffer.wrap(body)).toString();
        if (xml.indexOf('\u0000') >= 0 || xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")
                || xml.toUpperCase(Locale.ROOT).contains("<!ENTITY")) throw new IOException("unsafe_vast_xml");
        if (xml.startsWith("\uFEFF")) xml = xml.substring(1);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {}
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static List<Plan> pod(byte[] body) throws Exception {
        Document document = document(body);
        List<Plan> pod = new ArrayList<>();
        SortedMap<Integer, Plan> ordered = new TreeMap<>();
        NodeList children = document.getDocumentElement().getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            if (!(children.item(index) instanceof Element ad)) continue;
            String local = ad.getLocalName() == null ? ad.getTagName() : ad.getLocalName();
            if (!local.equals("Ad")) continue;
            Plan current = plan(ad);
            pod.add(current);
            if (current.sequence > 0 && !ordered.containsKey(current.sequence)) ordered.put(current.sequence, current);
        }
        if (pod.isEmpty()) throw new NoSuchElementException("no_ad");
        if (!ordered.isEmpty()) {
            if (ordered.size() > 16) throw new IOException("ad_pod_too_large");
            return new ArrayList<>(ordered.values());
        }
        for (Plan current : pod) if (current.failure.isEmpty()) return Collections.singletonList(current);
        return Collections.singletonList(pod.get(0));
    }

    static Plan parse(byte[] body) throws Exception {
        Plan current = pod(body).get(0);
        if (!current.failure.isEmpty()) throw new IOException(current.failure);
        return current;
    }

    private static Plan plan(Element ad) {
        Plan wanted = new Plan();
        try {
            wanted.sequence = Integer.parseInt(ad.getAttribute("sequence"));
        } catch (NumberFormatException ignored) {}
        for (String name : new String[]{"Impression", "Error"}) {
            NodeList found = nodes(ad, name);
            for (int index = 0; index < found.getLength(); index++)
                wanted.add(name.equals("Impression") ? "impression" : "error", found.item(index).getTextContent());
        }
        NodeList trackers = nodes(ad, "Tracking");
        for (int index = 0; index < trackers.getLength(); index++) {
            Element event = (Element) trackers.item(index);
            wanted.add(event.getAttribute("event"), event.getTextContent());
        }
        wanted.wrapper = first(ad, "VASTAdTagURI");
        if (wanted.wrapper.isEmpty()) wanted.wrapper = first(ad, "VASTAdTagURL");
        if (!wanted.wrapper.isEmpty()) {
            if (!secureUrl(wanted.wrapper)) wanted.failure = "unsafe_wrapper";
            return wanted;
        }
        NodeList files = nodes(ad, "MediaFile");
        long chosenDistance = Long.MAX_VALUE;
        for (int index = 0; index < files.getLength(); index++) {
            Element file = (Element) files.item(index);
            String url = file.getTextContent().trim();
            if (!secureUrl(url) || !file.getAttribute("apiFramework").isEmpty() ||
                !file.getAttribute("type").equalsIgnoreCase("video/mp4")) continue;
            long bitrate;
            try { bitrate = Long.parseLong(file.getAttribute("bitrate")); } catch (NumberFormatException ignored) { bitrate = 1000; }
            long distance = Math.abs(1500 - bitrate);
            if (distance < chosenDistance) { wanted.media = url; chosenDistance = distance; }
        }
        if (wanted.media.isEmpty()) wanted.failure = "no_linear_tv_creative";
        return wanted;
    }
}
