/*
 * Builds the film catalog for the browse sections and fills in per-title metadata. page() asks the
 * catalog service for an 80-item slice keyed by section, filters, sort and rotation day, and
 * caches the reply under a hash of its URL. If that fails, it uses the older copy or, for a first
 * unfiltered page, load(), which downloads and filters raw release lists. Each item is overlaid
 * with metadata from the cache directory or the bundled asset. enrich() and backdrop() fill gaps
 * from the metadata API, the themoviedb.org page and then Cinemeta search, writing results to
 * per-item JSON files that later cachedMetadata() calls read.
 */
package ru.jaltador.films;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Instance methods share only the cache directory and the bundled metadata that the constructor
 * loads.
 */
final class Catalog {
  /**
   * The file name chosen in load() is appended directly, so this base must keep its trailing
   * slash.
   */
  static final String ORIGIN = "https://lists.origin.example/data/";
  /**
   * Cinemeta base used as the last metadata fallback in enrich(); catalog/ and meta/ paths are
   * appended to it.
   */
  static final String META = "https://v3-cinemeta.strem.io/";

  /**
   * new and hot have fixed sorts that preferences cannot change. Other sections read
   * sort_<section> from the browse store, defaulting per defaultSort. The value goes unencoded
   * into the URL built in page().
   */
  static String sortFor(Context context, String section) {
    if (section.equals("new")) return "available";
    if (section.equals("hot")) return "trending";
    return Profiles.store(context, "browse").getString("sort_" + section, defaultSort(section));
  }

  static String defaultSort(String section) {
    // Example: best gives rating, ru gives date, movies gives daily because it rotates, and uhd
    // falls through to popular.
    return section.equals("best") ? "rating" : section.equals("ru") ? "date" : rotates(section) ? "daily" : "popular";
  }

  static boolean rotates(String section) {
    return Arrays.asList("movies", "series", "animation", "animationtv", "shows").contains(section);
  }

  /**
   * The date is taken at a fixed UTC+5 offset, so the rotation key changes at the same instant on
   * every device. It is part of the page URL and therefore of the cache file name.
   */
  static String rotationDay() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
    return format.format(new Date());
  }

  final Context context;
  final File cache;
  /**
   * Maps catalog_id to metadata from the bootstrap asset. It stays empty if the asset is missing
   * or unparsable, and it is the lowest-priority metadata source.
   */
  private JSONObject bundled = new JSONObject();
  /**
   * One result set. total defaults to the item count and nextOffset to -1 until page() copies the
   * server values. offline marks data served from a fallback rather than a fresh download.
   */
  static final class Page {
    final List<JSONObject> items;
    final String date;
    final boolean offline;
    /**
     * stale is set only when a still-usable cached reply is served. fromNetwork is set when the
     * reply was just downloaded.
     */
    boolean stale,fromNetwork;
    int total, nextOffset=-1; JSONArray countries=new JSONArray();
    Page(List<JSONObject> items, String date, boolean offline) { this.items = items; this.date = date; this.offline = offline; total=items.size(); }
  }
  Catalog(Context context) {
    this.context = context.getApplicationContext();
    cache = new File(context.getCacheDir(), "catalog");
    cache.mkdirs();
    // The whole asset is copied into memory before parsing. Any error leaves bundled empty instead
    // of failing construction.
    try (InputStream in = context.getAssets().open("bootstrap-metadata.json"); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int size;
      while ((size = in.read(buffer)) != -1) bytes.write(buffer, 0, size);
      bundled = new JSONObject(bytes.toString("UTF-8"));
    } catch (Exception ignored) {}
  }

  /**
   * Overload that uses today's rotation day; the next overload adds the years filter saved in the
   * browse store.
   */
  Page page(String section, boolean force, int offset, String query, String country, int genre) throws Exception {
    return page(section, force, offset, query, country, genre, rotationDay());
  }

  Page page(String section, boolean force, int offset, String query, String country, int genre, String day) throws Exception {
    return page(section, force, offset, query, country, genre, day, Profiles.store(context,"browse").getString("years",""));
  }

  Page page(String section, boolean force, int offset, String query, String country, int genre, String day, String years) throws Exception {
    int minimum=context.getSharedPreferences("settings",Context.MODE_PRIVATE).getInt("minimum_quality",720);
    // limit is fixed at 80. The server's nextOffset tells the caller where the next slice starts.
    // Changing any filter or the revision gives a new URL and so a new cache file.
    String url="https://catalog.service.example/api/catalog?section="+URLEncoder.encode(section,"UTF-8")+"&offset="+offset+"&limit=80&minimum="+minimum+"&q="+URLEncoder.encode(query,"UTF-8")+"&country="+URLEncoder.encode(country,"UTF-8")+"&genre="+genre+"&sort="+sortFor(context,section)+"&years="+CatalogUi.years(years)+"&rotation="+day+"&revision=29";
    // The cache name is the hex String.hashCode of the full URL, so two URLs with equal hashes
    // share one file.
    File cached=new File(cache,"wide-"+Integer.toHexString(url.hashCode())+".json"); boolean stale=false, network=false; Exception error=null; String text=null;
    // A cached reply is reused only when not forced and CatalogCacheAge accepts its age. A file
    // without an items array is ignored, and stale is reset so the page is not flagged.
    if(!force&&cached.exists()&&CatalogCacheAge.usable(cached.lastModified(),System.currentTimeMillis())){
      String candidate=Net.read(cached);
      stale=CatalogCacheAge.stale(cached.lastModified(),System.currentTimeMillis());
      try{new JSONObject(candidate).getJSONArray("items");text=candidate;}catch(JSONException ignored){stale=false;}
    }
    // Without a server response or cached copy, the first page is rebuilt from the raw release lists.
    if(text==null){try{text=Net.text(context,url);network=true;JSONObject validated=new JSONObject(text);if(validated.optJSONArray("items")==null)throw new IOException("Invalid catalog");Net.write(cached,text);}catch(Exception failure){error=failure;if(Net.cancelled(failure))throw failure;if(!cached.exists()){
      // The rebuild covers only offset 0 with no search query, and never the hot section; other
      // requests rethrow the failure. load() supplies the unfiltered list.
      if(offset!=0||!query.isEmpty()||section.equals("hot"))throw failure;Page full=load(section,force);List<JSONObject>filtered=new ArrayList<>();
      // An item counts as a show if it is flagged programme or carries one of the listed genre
      // ids. shows keeps only those, while the movie and series sections drop them. good becomes
      // true when at least one torrent reaches the minimum quality setting, 720 by default.
      for(JSONObject item:full.items){boolean ru=isRussian(item);boolean series=item.optBoolean("programme")||hasGenre(item,99)||hasGenre(item,10763)||hasGenre(item,10764)||hasGenre(item,10767);if((section.equals("shows")&&!series)||((section.equals("movies")||section.equals("series")||section.equals("rus_movies")||section.equals("rus_series"))&&series))continue;JSONArray torrents=item.optJSONArray("torrents");boolean good=false;if(torrents!=null)for(int j=0;j<torrents.length();j++){JSONObject torrent=torrents.optJSONObject(j);if(torrent!=null&&BrowseRules.quality(torrent.optString("name")+" "+torrent.optString("link"),torrent.optInt("quality"))>=minimum)good=true;}
      // Plain movies and series exclude Russian titles, and the Russian sections keep only them.
      // Country, genre and year filters apply only when set: a non-empty country, a genre above
      // zero.
      if(good&&!((section.equals("movies")||section.equals("series"))&&ru)&&!((section.equals("ru")||section.equals("rus_movies")||section.equals("rus_series"))&&!ru)&&(country.isEmpty()||hasCountry(item,country))&&(genre<=0||hasGenre(item,genre))&&CatalogUi.matchesYear(item,years))filtered.add(item);}
      // A rebuilt page holds every match unpaged, so nextOffset stays -1. Server items get cached
      // metadata and a readable country list. total and nextOffset come from the reply, with the
      // item count and -1 as defaults.
      return new Page(filtered,full.date,true);}text=Net.read(cached);}}JSONObject json=new JSONObject(text);List<JSONObject> items=new ArrayList<>();JSONArray array=json.getJSONArray("items");for(int i=0;i<array.length();i++){JSONObject item=array.getJSONObject(i);merge(item,cachedMetadata(item));setCountry(item);items.add(item);}Page page=new Page(items,json.optString("date"),error!=null);page.stale=stale;page.fromNetwork=network;page.total=json.optInt("total",items.size());page.nextOffset=json.optInt("nextOffset",-1);page.countries=json.optJSONArray("countries");return page;
  }

  /**
   * Exact, case-sensitive match against the countries code array; false when the array is absent.
   */
  static boolean hasCountry(JSONObject item,String code){JSONArray countries=item.optJSONArray("countries");if(countries!=null)for(int i=0;i<countries.length();i++)if(code.equals(countries.optString(i)))return true;return false;}

  /**
   * Both RU and SU count, so Soviet-era titles land in the Russian sections.
   */
  static boolean isRussian(JSONObject item){return hasCountry(item,"RU")||hasCountry(item,"SU");}

  static boolean hasGenre(JSONObject item,int id){JSONArray genres=item.optJSONArray("genre_ids");if(genres!=null)for(int i=0;i<genres.length();i++)if(genres.optInt(i)==id)return true;return false;}

  /**
   * SU gets a fixed Russian name. Other codes use Locale display names in Russian, which fall back
   * to the code itself when no name is known.
   */
  static String countryName(String code){
    if(code.equals("SU"))return "СССР";
    return new Locale("",code).getDisplayCountry(new Locale("ru"));
  }

  /**
   * Stores a comma-separated country string. Items without codes are left unchanged, and put
   * failures are ignored.
   */
  static void setCountry(JSONObject item){
    JSONArray codes=item.optJSONArray("countries");if(codes==null||codes.length()==0)return;
    List<String> names=new ArrayList<>();
    for(int i=0;i<codes.length();i++)names.add(countryName(codes.optString(i)));
    try{item.put("country",TextUtils.join(", ",names));}catch(Exception ignored){}
  }

  /**
   * A raw list file younger than three hours (10,800,000 ms) is used unless forced; otherwise the
   * list is downloaded and must contain items before it is saved.
   */
  Page load(String section, boolean force) throws Exception {
    // ru has no list of its own. It concatenates rus_movies and rus_series, sorts newest first,
    // and takes its date string from the movie list.
    if (section.equals("ru")) {
      Page movies = load("rus_movies", force);
      Page series = load("rus_series", force);
      List<JSONObject> merged = new ArrayList<>(movies.items);
      merged.addAll(series.items);
      merged.sort((left, right) -> dateKey(right.optString("date")).compareTo(dateKey(left.optString("date"))));
      return new Page(merged, movies.date, movies.offline || series.offline);
    }
    // Sections without a dedicated list, rus_movies among them, share movies_id.json.
    String fileName = switch (section) {
      case "series", "rus_series" -> "tv_id.json";
      case "animation" -> "cartoons_id.json";
      case "animationtv" -> "cartoons_tv_id.json";
      case "uhd" -> "4k_id.json";
      case "best" -> "legends_id.json";
      default -> "movies_id.json";
    };
    File file = new File(cache, fileName);
    String raw = null;
    boolean offline = false;
    if (!force && file.exists() && System.currentTimeMillis() - file.lastModified() < 10_800_000) raw=Net.read(file);
    if(raw==null)try{
      raw=Net.text(context,ORIGIN+fileName);
      JSONObject validated=new JSONObject(raw);
      if(validated.optJSONArray("items")==null)throw new IOException("Нет данных каталога");
      Net.write(file,raw);
    }catch(Exception failure){
      // With no earlier file the failure reaches the caller; otherwise the old file is used and
      // the page is marked offline.
      if(!file.exists())throw failure;
      raw=Net.read(file);offline=true;
    }
    JSONObject root = new JSONObject(raw);
    JSONArray array = root.optJSONArray("items");
    List<JSONObject> items = new ArrayList<>();
    Set<String> keys = new HashSet<>();
    if (array != null) for (int i = 0; i < array.length(); i++) {
      JSONObject source = array.optJSONObject(i);
      if (source == null) continue;
      // A missing media_type counts as movie. The media_type-id key removes duplicates within the
      // list.
      String type = source.optString("media_type", "movie");
      String key = type + "-" + source.optInt("id");
      JSONArray torrents = source.optJSONArray("torrent");
      // Entries without torrents are skipped before keys.add runs, so they claim no key. A
      // duplicate key keeps only its first occurrence.
      if (torrents==null||torrents.length() == 0 || !keys.add(key)) continue;
      // The first torrent's name becomes the title, and entries with an empty name are dropped.
      String title = torrents.optJSONObject(0).optString("name");
      if (title.isEmpty()) continue;
      JSONObject item = new JSONObject();
      item.put("catalog_id", key);
      item.put("tmdb", source.optInt("id"));
      item.put("type", type);
      item.put("title", title);
      item.put("rating", source.optDouble("vote_average", 0));
      item.put("vote_count", source.optInt("vote_count", 0));
      item.put("date", source.optString("release_date"));
      item.put("year", year(source.optString("release_date")));
      item.put("torrents", torrents);
      item.put("genre_ids",source.optJSONArray("genre_ids"));
      item.put("countries",source.optJSONArray("countries"));
      setCountry(item);
      // Cached metadata is merged last, so its fields overwrite list values such as title or
      // rating when present.
      JSONObject metadata=cachedMetadata(item);
      if(metadata!=null)merge(item,metadata);
      items.add(item);
    }
    items.sort((left, right) -> dateKey(right.optString("date")).compareTo(dateKey(left.optString("date"))));
    return new Page(items, root.optString("date") + " " + root.optString("time"), offline);
  }

  /**
   * Example: 05.03.2021 becomes 2021-03-05, so it sorts correctly as a string. Text in any other
   * form is returned unchanged.
   */
  static String dateKey(String value) {
    return value.matches("\\d{2}\\.\\d{2}\\.\\d{4}") ? value.substring(6) + "-" + value.substring(3, 5) + "-" + value.substring(0, 2) : value;
  }

  /**
   * Example: 2019-07-12 gives 2019, while 1850 gives an empty string because only 1900 to 2099
   * match.
   */
  static String year(String value) {
    Matcher matcher = Pattern.compile("(?:19|20)\\d{2}").matcher(value);
    return matcher.find() ? matcher.group() : "";
  }

  /**
   * Priority: a ru-meta file younger than seven days (604,800,000 ms), laid over the bundled
   * entry; otherwise a meta file of any age; otherwise the bundled entry alone. Read or parse
   * errors give null.
   */
  private JSONObject cachedMetadata(JSONObject source) {
    try {
      File local = new File(cache, "ru-meta-" + source.optString("catalog_id") + ".json");
      if (local.exists() && System.currentTimeMillis() - local.lastModified() < 604_800_000) {
        JSONObject merged = new JSONObject();
        merge(merged, bundled.optJSONObject(source.optString("catalog_id")));
        merge(merged, new JSONObject(Net.read(local)));
        return merged;
      }
      File file = new File(cache, "meta-" + source.optString("catalog_id") + ".json");
      return file.exists() ? new JSONObject(Net.read(file)) : bundled.optJSONObject(source.optString("catalog_id"));
    } catch (Exception ignored) { return null; }
  }

  /**
   * Tries, in order, cached data, the metadata API, the themoviedb.org page and Cinemeta search,
   * returning the first usable result or null.
   */
  JSONObject enrich(JSONObject source) throws Exception {
    JSONObject curated = cachedMetadata(source);
    // Cached data short-circuits only when it came from TMDB and has overview, cast, director and
    // poster.
    if (curated != null && "TMDB".equals(curated.optString("meta_source")) &&
            !curated.optString("overview").isEmpty() && !curated.optString("cast").isEmpty() &&
            !curated.optString("director").isEmpty() && !curated.optString("poster").isEmpty()) return curated;
    if(!source.optString("catalog_id").isEmpty()){
      try {
        String apiUrl = "https://catalog.service.example/mcp/metadata?id=" +
                URLEncoder.encode(source.optString("catalog_id"), "UTF-8");
        // Any API failure is swallowed so the page scrape below still runs.
        JSONObject api = new JSONObject(Net.text(context, apiUrl)).optJSONObject("item");
        if (api != null) {
          JSONObject merged = new JSONObject();
          merge(merged, curated);
          // Only these fields are copied. Arrays become comma-joined strings without empty
          // entries, and empty values never overwrite cached ones.
          for (String field : new String[]{"overview", "cast", "director", "poster",
                  "background", "runtime", "original", "imdb", "studio", "certification", "genre_names"}) {
            Object value = api.opt(field);
            if (value instanceof JSONArray) {
              List<String> values = new ArrayList<>();
              JSONArray array = (JSONArray) value;
              for (int i = 0; i < array.length(); i++)
                if (!array.optString(i).isEmpty()) values.add(array.optString(i));
              if (!values.isEmpty()) merged.put(field, TextUtils.join(", ", values));
            } else if (value instanceof String && !((String) value).isEmpty())
              merged.put(field, value);
          }
          merged.put("meta_source", "TMDB");
          // The merge is saved even when incomplete, so cachedMetadata treats it as fresh ru-meta
          // for seven days.
          Net.write(new File(cache, "ru-meta-" + source.optString("catalog_id") + ".json"),
                  merged.toString());
          if (!merged.optString("overview").isEmpty() && !merged.optString("cast").isEmpty() &&
                  !merged.optString("director").isEmpty() && !merged.optString("poster").isEmpty()) return merged;
          // An incomplete merge becomes the fallback if the scrape finds nothing.
          curated = merged;
        }
      } catch (Exception ignored) {}
    }
    // Scrape errors are logged and ignored. A successful scrape is returned as is, without merging
    // the curated fields.
    try {
      JSONObject localized = localized(source);
      if (localized != null) return localized;
    } catch (Exception failed) { Log.w("BeaverMetadata", "TMDB " + source.optString("catalog_id") + ": " + failed.getClass().getSimpleName() + " " + failed.getMessage()); }
    if (curated != null) return curated;
    String type = source.optString("type").equals("tv") ? "series" : "movie";
    // URLEncoder turns spaces into plus signs, which a path segment does not read as spaces, so
    // they become %20.
    String query = URLEncoder.encode(source.optString("title"), "UTF-8").replace("+", "%20");
    JSONArray candidates = new JSONObject(Net.text(context, META + "catalog/" + type + "/top/search=" + query + ".json")).optJSONArray("metas");
    if (candidates == null) return null;
    // Only the first three hits are checked. Each needs a tt id, a release year starting with the
    // item's year when both are known, and a moviedb_id equal to the item's tmdb id.
    for (int i = 0; i < Math.min(3, candidates.length()); i++) {
      JSONObject meta = candidates.optJSONObject(i);
      if (meta == null) continue;
      String id = meta.optString("id"), year = meta.optString("releaseInfo");
      if (!id.matches("tt\\d+") || (!source.optString("year").isEmpty() && !year.isEmpty() && !year.startsWith(source.optString("year")))) continue;
      JSONObject full = new JSONObject(Net.text(context, META + "meta/" + type + "/" + id + ".json")).optJSONObject("meta");
      if (full == null || full.optInt("moviedb_id", -1) != source.optInt("tmdb")) continue;
      JSONObject result = new JSONObject();
      result.put("poster", full.optString("poster"));
      result.put("background", full.optString("background"));
      result.put("overview", full.optString("description"));
      result.put("original", full.optString("name"));
      result.put("imdb", id);
      result.put("runtime",full.optString("runtime"));
      result.put("meta_source","Cinemeta");
      // List fields keep at most five entries.
      for(String key:new String[]{"cast","director","country"}){
        Object value=full.opt(key);
        if(value instanceof JSONArray){
          List<String> values=new ArrayList<>();JSONArray array=(JSONArray)value;
          for(int j=0;j<Math.min(5,array.length());j++)values.add(array.optString(j));
          result.put(key,TextUtils.join(", ",values));
        }else if(value instanceof String)result.put(key,value);
      }
      // Saved as meta-, which cachedMetadata reads with no age limit.
      Net.write(new File(cache, "meta-" + source.optString("catalog_id") + ".json"), result.toString());
      return result;
    }
    return null;
  }

  /**
   * Returns cached metadata that already has a background. Otherwise it scrapes the page and saves
   * the merge, with scraped fields winning. If nothing is found it returns curated, possibly null;
   * scrape exceptions propagate.
   */
  JSONObject backdrop(JSONObject source) throws Exception {
    JSONObject curated = cachedMetadata(source);
    if (curated != null && !curated.optString("background").isEmpty()) return curated;
    JSONObject localized = localized(source);
    if (localized == null) return curated;
    JSONObject merged = new JSONObject();
    merge(merged, curated);
    merge(merged, localized);
    Net.write(new File(cache, "ru-meta-" + source.optString("catalog_id") + ".json"), merged.toString());
    return merged;
  }

  /**
   * Scrapes the Russian-language themoviedb.org page. It needs a positive tmdb id and returns null
   * when neither a poster nor an overview element exists.
   */
  private JSONObject localized(JSONObject source) throws Exception {
    int tmdbId = source.optInt("tmdb");
    if (tmdbId <= 0) return null;
    String type = source.optString("type").equals("tv") ? "tv" : "movie";
    String html = Net.text(context, "https://www.themoviedb.org/" + type + "/" + tmdbId + "?language=ru-RU");
    org.jsoup.nodes.Document document = Jsoup.parse(html);
    org.jsoup.nodes.Element poster = document.selectFirst("img.poster[src]");
    org.jsoup.nodes.Element overview = document.selectFirst(".overview p");
    if (poster == null && overview == null) return null;
    JSONObject metadata = new JSONObject();
    metadata.put("meta_source", "TMDB");
    // The backdrop is matched in the raw HTML rather than the parsed tree, and the wide variant is
    // rewritten to the w1280 path.
    Matcher backdrop = Pattern.compile("https://(?:media\\.themoviedb\\.org|image\\.tmdb\\.org)/t/p/(?:w1920_and_h800_multi_faces|w1280)/[^'\"\\s)]+").matcher(html);
    if (backdrop.find()) metadata.put("background", backdrop.group().replace("w1920_and_h800_multi_faces", "w1280"));
    // The original title is the fact paragraph's text with its label removed.
    for (org.jsoup.nodes.Element paragraph : document.select("section.facts p")) {
      org.jsoup.nodes.Element label = paragraph.selectFirst("strong");
      if (label != null && label.text().contains("Исходное название"))
        metadata.put("original", paragraph.text().replace(label.text(), "").trim());
    }
    if (poster != null) {
      String address = poster.attr("src");
      // Only posters on these two image hosts are kept; other addresses are dropped.
      if (address.startsWith("https://media.themoviedb.org/") || address.startsWith("https://image.tmdb.org/"))
        metadata.put("poster", address);
    }
    if (overview != null && !overview.text().isEmpty()) metadata.put("overview", overview.text());
    org.jsoup.nodes.Element certification = document.selectFirst(".facts .certification");
    if (certification != null) metadata.put("certification", certification.text());
    Set<String> studios = new java.util.LinkedHashSet<>();
    // Keeps up to three distinct studio names in page order.
    for (org.jsoup.nodes.Element studio : document.select("a[href*='/company/'] img[alt]")) { if (!studio.attr("alt").trim().isEmpty()) studios.add(studio.attr("alt").trim()); if (studios.size() >= 3) break; }
    if (!studios.isEmpty()) metadata.put("studio", TextUtils.join(", ", studios));
    org.jsoup.nodes.Element runtime = document.selectFirst(".facts .runtime");
    if (runtime != null) metadata.put("runtime", runtime.text());
    List<String> cast = new ArrayList<>();
    for (org.jsoup.nodes.Element actor : document.select("ol.people li.card p a")) { if (!actor.text().isEmpty()) cast.add(actor.text()); if (cast.size() >= 5) break; }
    if (!cast.isEmpty()) metadata.put("cast", TextUtils.join(", ", cast));
    // Later director cards overwrite earlier ones, so the last match wins.
    for (org.jsoup.nodes.Element card : document.select("li.profile")) {
      org.jsoup.nodes.Element role = card.selectFirst(".character");
      org.jsoup.nodes.Element name = card.selectFirst("a");
      if (role != null && name != null && (role.text().contains("Director") || role.text().contains("Режиссёр")))
        metadata.put("director", name.text());
    }
    // Takes the first tt number found in any IMDb link.
    for (org.jsoup.nodes.Element imdb : document.select("a[href*='imdb.com/title/tt']")) {
      Matcher match = Pattern.compile("tt[0-9]+").matcher(imdb.attr("href"));
      if (match.find()) { metadata.put("imdb", match.group()); break; }
    }
    // Saved even with few fields. Because ru-meta wins in cachedMetadata, it shadows any meta file
    // for seven days.
    Net.write(new File(cache, "ru-meta-" + source.optString("catalog_id") + ".json"), metadata.toString());
    return metadata;
  }

  /**
   * Shallow overwrite: each key of source replaces the same key in target. A null source does
   * nothing, and a JSON error stops the copy partway.
   */
  static void merge(JSONObject target, JSONObject source) { if (source == null) return; try { for (Iterator<String> keys = source.keys(); keys.hasNext(); ) { String key = keys.next(); target.put(key, source.get(key)); } } catch (JSONException ignored) {} }

  /**
   * Known genre ids map to Russian names joined by a middle dot. Ids outside the switch, such as
   * the extra ones tested in page's show check, are skipped.
   */
  static String genres(JSONObject item) { JSONArray ids = item.optJSONArray("genre_ids"); if (ids == null) return ""; List<String> values = new ArrayList<>(); for (int i = 0; i < ids.length(); i++) { switch (ids.optInt(i)) { case 28: values.add("Боевик"); break; case 12: values.add("Приключения"); break; case 16: values.add("Анимация"); break; case 35: values.add("Комедия"); break; case 80: values.add("Криминал"); break; case 18: values.add("Драма"); break; case 10751: values.add("Семейный"); break; case 14: values.add("Фэнтези"); break; case 9648: values.add("Детектив"); break; case 878: values.add("Фантастика"); break; case 36: values.add("История"); break; case 27: values.add("Ужасы"); break; case 10402: values.add("Музыка"); break; case 10749: values.add("Мелодрама"); break; case 53: values.add("Триллер"); break; case 10752: values.add("Военный"); break; case 37: values.add("Вестерн"); break; case 99: values.add("Документальный"); break; } } return TextUtils.join(" · ", values); }
}
