/*
 * Part of the stand-ins in stubs/ (not the app): the one data set every stand-in answers from,
 * stubs/data/films.json (films and their releases). A release whose "media" names a folder under
 * stubs/data/media gets the torrent of that folder's files, named after the release; its hash and
 * magnet are added to the release. A release without media gets a hash no engine knows.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Data {
    final File dir;
    final JSONArray films;
    final Map<String, Torrents.Torrent> torrents = new LinkedHashMap<>();
    /** The release of each torrent, by info hash. */
    final Map<String, JSONObject> releases = new LinkedHashMap<>();

    Data(File dir) throws Exception {
        this.dir = dir;
        films = json("films.json").getJSONArray("films");
        for (int i = 0; i < films.length(); i++) {
            JSONArray list = films.getJSONObject(i).optJSONArray("releases");
            if (list != null) for (int k = 0; k < list.length(); k++) {
                JSONObject release = list.getJSONObject(k);
                String name = release.getString("name");
                if (release.optString("media").isEmpty()) {
                    String hash = Catalogs.digest(name);
                    release.put("hash", hash).put("magnet", "magnet:?xt=urn:btih:" + hash);
                    continue;
                }
                Torrents.Torrent torrent = Torrents.of(name, new File(dir, "media/" + release.getString("media")));
                torrents.put(torrent.hash, torrent);
                releases.put(torrent.hash, release);
                release.put("hash", torrent.hash).put("magnet", torrent.magnet());
            }
        }
    }

    /** A JSON file of the data set, by its path under stubs/data. */
    JSONObject json(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    JSONObject film(String catalogId) {
        for (int i = 0; i < films.length(); i++)
            if (films.getJSONObject(i).optString("catalog_id").equals(catalogId)) return films.getJSONObject(i);
        return null;
    }

    JSONObject film(String type, long tmdb) {
        for (int i = 0; i < films.length(); i++) {
            JSONObject film = films.getJSONObject(i);
            if (film.optLong("tmdb") == tmdb && film.optString("type").equals(type)) return film;
        }
        return null;
    }
}
