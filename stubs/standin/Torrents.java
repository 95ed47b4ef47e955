/*
 * Part of the stand-ins in stubs/ (not the app): torrents made from media folders of stubs/data.
 * A release's torrent is named after the release and holds the files of its folder; its info hash
 * is the SHA-1 of its bencoded info dictionary, so magnets, the .torrent files the web stand-in
 * serves and the engine stand-in agree.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Torrents {
    static final int PIECE = 16384;
    static final String ANNOUNCE = "udp://tracker.opentrackr.org:1337/announce";

    /** One torrent: its name, files (paths relative to the folder) and info hash. */
    static final class Torrent {
        final String name;
        final File folder;
        final List<String> paths = new ArrayList<>();
        final List<Long> lengths = new ArrayList<>();
        byte[] info;
        String hash;

        Torrent(String name, File folder) {
            this.name = name;
            this.folder = folder;
        }

        long total() { long sum = 0; for (long length : lengths) sum += length; return sum; }

        String magnet() {
            return "magnet:?xt=urn:btih:" + hash + "&dn=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        }

        /** The .torrent file: the tracker's announce URL and the info dictionary. */
        byte[] file() throws IOException {
            Map<String, Object> root = new TreeMap<>();
            root.put("announce", ANNOUNCE);
            // The info dictionary goes in last ("info" sorts after "announce"), byte for byte as it
            // was hashed.
            byte[] head = encode(root);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(head, 0, head.length - 1);
            output.write(encode("info"));
            output.write(info);
            output.write('e');
            return output.toByteArray();
        }
    }

    /** Builds the torrent of a folder's files (sorted, subfolders included) under the given name. */
    static Torrent of(String name, File folder) throws Exception {
        Torrent torrent = new Torrent(name, folder);
        List<File> files = new ArrayList<>();
        collect(folder, files);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        ByteArrayOutputStream piece = new ByteArrayOutputStream();
        List<Object> entries = new ArrayList<>();
        for (File file : files) {
            String path = folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            byte[] bytes = Files.readAllBytes(file.toPath());
            torrent.paths.add(path);
            torrent.lengths.add((long) bytes.length);
            Map<String, Object> entry = new TreeMap<>();
            entry.put("length", (long) bytes.length);
            entry.put("path", new ArrayList<Object>(Arrays.asList(path.split("/"))));
            entries.add(entry);
            for (byte value : bytes) {
                piece.write(value);
                if (piece.size() == PIECE) { pieces.write(sha1.digest(piece.toByteArray())); piece.reset(); }
            }
        }
        if (piece.size() > 0) pieces.write(sha1.digest(piece.toByteArray()));
        Map<String, Object> info = new TreeMap<>();
        info.put("files", entries);
        info.put("name", name);
        info.put("piece length", (long) PIECE);
        info.put("pieces", pieces.toByteArray());
        torrent.info = encode(info);
        torrent.hash = hex(sha1.digest(torrent.info));
        return torrent;
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) if (child.isDirectory()) collect(child, files); else files.add(child);
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }

    static byte[] encode(Object value) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        write(output, value);
        return output.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void write(ByteArrayOutputStream output, Object value) throws IOException {
        if (value instanceof String) value = ((String) value).getBytes(StandardCharsets.UTF_8);
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            output.write((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
            output.write(bytes);
        } else if (value instanceof Number) {
            output.write(("i" + ((Number) value).longValue() + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (value instanceof List) {
            output.write('l');
            for (Object item : (List<Object>) value) write(output, item);
            output.write('e');
        } else {
            output.write('d');
            for (Map.Entry<String, Object> entry : new TreeMap<>((Map<String, Object>) value).entrySet()) {
                write(output, entry.getKey());
                write(output, entry.getValue());
            }
            output.write('e');
        }
    }

    /** The raw bytes of the info dictionary inside a .torrent file, or null when it has none. */
    static byte[] infoOf(byte[] torrent) {
        int[] at = {0};
        try {
            if (torrent.length == 0 || torrent[0] != 'd') return null;
            at[0] = 1;
            while (torrent[at[0]] != 'e') {
                String key = new String(string(torrent, at), StandardCharsets.UTF_8);
                int start = at[0];
                skip(torrent, at);
                if (key.equals("info")) return Arrays.copyOfRange(torrent, start, at[0]);
            }
        } catch (RuntimeException malformed) {
            return null;
        }
        return null;
    }

    private static byte[] string(byte[] data, int[] at) {
        int colon = at[0];
        while (data[colon] != ':') colon++;
        int length = Integer.parseInt(new String(data, at[0], colon - at[0], StandardCharsets.US_ASCII));
        at[0] = colon + 1 + length;
        return Arrays.copyOfRange(data, colon + 1, colon + 1 + length);
    }

    private static void skip(byte[] data, int[] at) {
        byte kind = data[at[0]];
        if (kind == 'i') { while (data[at[0]] != 'e') at[0]++; at[0]++; }
        else if (kind == 'l' || kind == 'd') {
            at[0]++;
            while (data[at[0]] != 'e') skip(data, at);
            at[0]++;
        } else string(data, at);
    }
}
