/*
 * Groups a series' video files into seasons by reading season and episode numbers from each path,
 * and looks up entries and saved progress by file id. The constructor skips non-video paths, turns
 * each file into an Entry and buckets it by season. It then sorts each bucket by episode and then
 * by path order. Extras and paths with no episode number go to OTHER.
 */
package ru.jaltador.films;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EpisodeTree {
 /**
  * Pseudo-seasons: SERIES holds episodes with no season marker, OTHER holds videos that are not
  * episodes.
  */
 static final int SERIES=-1,OTHER=-2;
 /**
  * FOLDER finds season markers such as "Season 2", "S02" or "2 сезон" in the path, EP finds an
  * episode tag, NUMBER a leading number, and EXTRA samples, trailers and bonus files.
  */
 static final Pattern FOLDER=Pattern.compile("(?iu)(?:^|[ ./\\\\_-])(?:(?:season|сезон)[ ._-]*(\\d{1,3})|s(\\d{1,3})|(\\d{1,3})[ ._-]*сезон)(?=$|[ ./\\\\_-])"),EP=Pattern.compile("(?iu)(?:^|[ ._-])(?:episode|серия|ep|e)[ ._-]*(\\d{1,3})(?=$|[ ._-])"),NUMBER=Pattern.compile("^(\\d{1,3})(?=$|[ ._-])"),EXTRA=Pattern.compile("(?iu)(?:^|[ ._-])(?:sample|trailer|трейлер|bonus|extras|бонус)(?=$|[ ._-])");
 /**
  * id falls back to the file's 1-based position in the array. Leading "Сезон N · Серия N" or
  * "Серия N" text is removed from the label, and an empty remainder becomes "Серия" plus the
  * episode number.
  */
 static final class Entry{final org.json.JSONObject file;final String path,title;final int id,season,episode;Entry(org.json.JSONObject file,int order){this.file=file;id=file.optInt("id",order);path=file.optString("path");int[] parts=parts(path);season=parts[0];episode=parts[1];String label=EpisodeLabels.title(path,episode>0?episode:order);if(season!=OTHER){Matcher strict=EP.matcher(EpisodeLabels.basename(path));if(!EpisodeLabels.SEASON.matcher(EpisodeLabels.basename(path)).find()&&strict.find())label=EpisodeLabels.title(episode+"."+EpisodeLabels.basename(path).substring(strict.end()),episode);label=label.replaceFirst("^Сезон [0-9]+ · Серия [0-9]+(?: · )?","").replaceFirst("^Серия [0-9]+(?: · )?","");}title=label.isEmpty()?"Серия "+episode:label;}}
 /**
  * count picks the Russian plural: 1 and 21 take "серия", 2–4 take "серии", and 5–20 and 111–114
  * take "серий"; OTHER always says "видео".
  */
 static final class Group{final int season;final ArrayList<Entry> entries=new ArrayList<>();Group(int season){this.season=season;}String title(){return season==OTHER?"Другие видео":season==SERIES?"Серии":season==0?"Спецвыпуски":"Сезон "+season;}String count(){int count=entries.size();int mod100=count%100;String noun=season==OTHER?"видео":(mod100>=11&&mod100<=14)?"серий":count%10==1?"серия":count%10>=2&&count%10<=4?"серии":"серий";return count+" "+noun;}}
 final ArrayList<Group> groups=new ArrayList<>();

 // Returns {season, episode}; files that are not episodes go to OTHER
 static int[] parts(String path){String name=EpisodeLabels.basename(path);if(EXTRA.matcher(name).find())return new int[]{OTHER,-1};Matcher strict=EpisodeLabels.SEASON.matcher(name);if(strict.find())return new int[]{Integer.parseInt(strict.group(1)!=null?strict.group(1):strict.group(3)),Integer.parseInt(strict.group(2)!=null?strict.group(2):strict.group(4))};Matcher episode=EP.matcher(name),number=NUMBER.matcher(name);int episodeNo=episode.find()?Integer.parseInt(episode.group(1)):(number.find()?Integer.parseInt(number.group(1)):-1);if(episodeNo<0)return new int[]{OTHER,-1};Matcher folder=FOLDER.matcher(path.replace('\\','/'));int season=SERIES;while(folder.find())season=Integer.parseInt(folder.group(1)!=null?folder.group(1):folder.group(2)!=null?folder.group(2):folder.group(3));if(NUMBER.matcher(name).find()&&!EP.matcher(name).find()&&season>0&&episodeNo>=100&&episodeNo/100==season){int inSeason=episodeNo%100;if(inSeason>0)episodeNo=inSeason;}if(season==SERIES&&Pattern.compile("(?iu)(?:specials|спецвыпуски)").matcher(path).find())season=0;return new int[]{season,episodeNo};}
 /**
  * Map keys set the group order: real seasons by number, then specials (10000), loose episodes
  * (10001) and other videos (10002). Parsed seasons have at most three digits, so keys never
  * clash.
  */
 EpisodeTree(org.json.JSONArray files){TreeMap<Integer,Group> map=new TreeMap<>();if(files!=null)for(int i=0;i<files.length();i++){org.json.JSONObject file=files.optJSONObject(i);if(file==null||!Api.video(file.optString("path")))continue;Entry entry=new Entry(file,i+1);int key=entry.season>0?entry.season:entry.season==0?10000:entry.season==SERIES?10001:10002;Group group=map.get(key);if(group==null){group=new Group(entry.season);map.put(key,group);}group.entries.add(entry);}groups.addAll(map.values());for(Group group:groups)Collections.sort(group.entries,(first,second)->{int c=Integer.compare(first.episode,second.episode);return c==0?EpisodeLabels.order(first.path).compareTo(EpisodeLabels.order(second.path)):c;});}
 Entry find(int id){for(Group group:groups)for(Entry entry:group.entries)if(entry.id==id)return entry;return null;}
 /**
  * Tries current, then the item's "index", then the first entry of the first group; returns null
  * only when the tree has no groups.
  */
 Entry initial(org.json.JSONObject item,int current){Entry found=find(current);if(found==null)found=find(item.optInt("index",-1));if(found==null&&!groups.isEmpty())found=groups.get(0).entries.get(0);return found;}
 Group group(Entry entry){for(Group group:groups)if(group.entries.contains(entry))return group;return null;}
 /**
  * Progress comes from "episode_progress", keyed by file id; without an entry there, the item
  * itself serves as progress when its "index" equals this entry's id.
  */
 static org.json.JSONObject saved(org.json.JSONObject item,Entry entry){org.json.JSONObject progress=item.optJSONObject("episode_progress");org.json.JSONObject saved=progress==null?null:progress.optJSONObject(String.valueOf(entry.id));return saved==null&&item.optInt("index",-1)==entry.id?item:saved;}
 /**
  * Missing or watched progress resumes from 0, and a negative position is clamped to 0.
  */
 static long resume(org.json.JSONObject item,Entry entry){org.json.JSONObject progress=saved(item,entry);return progress==null||progress.optBoolean("watched")?0:Math.max(0,progress.optLong("position"));}
}
