/*
 * Shows a dialog listing a series' video files by season, where season headers open one at a time
 * and picking an episode hands its file and resume position to the caller's Pick. EpisodeTree does
 * the grouping, and the picker flattens it into rows, which the adapter binds. rebuild recomputes
 * rows whenever the open season changes. The constructor fills rows first, then show builds the
 * views; expand and the listeners use list, so they work only after show.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

final class EpisodePicker {
 /**
  * Receives the chosen file's JSON and the position to start from, which is 0 when the episode has
  * no saved progress or is marked watched.
  */
 interface Pick { void file(org.json.JSONObject file, long start); }
 /**
  * One list row: a season header when entry is null, otherwise an episode of group.
  */
 static final class Row { final EpisodeTree.Group group; final EpisodeTree.Entry entry; Row(EpisodeTree.Group g, EpisodeTree.Entry e){group=g;entry=e;} }
 /**
  * Views of one recycled row; arrow exists only in header rows, number and state only in episode
  * rows.
  */
 static final class Holder { android.widget.FrameLayout frame; ImageView arrow; TextView number,name,meta; android.widget.FrameLayout state; }

 /**
  * current decides which episode row may show the play icon and which episode expand selects
  * first.
  */
 final Activity activity; final org.json.JSONObject item; final EpisodeTree tree; final Pick action; final Runnable cancel; final int current;
 /**
  * expanded is the only open season or null; the adapter reads rows directly, so rows must be
  * rebuilt after expanded changes.
  */
 final ArrayList<Row> rows=new ArrayList<>(); AlertDialog dialog; ListView list; EpisodeTree.Group expanded; final Adapter adapter=new Adapter();
 static AlertDialog show(Activity a,org.json.JSONObject series,int current,Pick pick,Runnable cancel){return show(a,series,current,pick,cancel,false);}
 /**
  * stay keeps the dialog open after an episode is picked; the shorter overload passes false.
  */
 static AlertDialog show(Activity a,org.json.JSONObject series,int current,Pick pick,Runnable cancel,boolean stay){return new EpisodePicker(a,series,current,pick,cancel).show(stay);}
 /**
  * If requested is not a file id in the tree, current falls back to the item's "index", which may be -1.
  * The season holding the initially selected episode starts expanded.
  */
 EpisodePicker(Activity activity,org.json.JSONObject series,int requested,Pick pick,Runnable cancel){this.activity=activity;item=series;action=pick;this.cancel=cancel;tree=new EpisodeTree(series.optJSONArray("files"));current=tree.find(requested)!=null?requested:series.optInt("index",-1);EpisodeTree.Entry first=tree.initial(series,requested);expanded=first==null?null:tree.group(first);rebuild();}
 /**
  * rebuild puts one header per group and, for the expanded group only, its entries right after it:
  * with seasons 1 (3 files) and 2 (2 files) and season 2 open, rows are header 1, header 2 and two
  * episodes.
  */
 int dp(int v){return Ui.dp(activity,v);} void rebuild(){rows.clear();for(EpisodeTree.Group g:tree.groups){rows.add(new Row(g,null));if(g==expanded)for(EpisodeTree.Entry e:g.entries)rows.add(new Row(g,e));}}
 /**
  * Both lookups compare by identity and return 0 when nothing matches, for instance an entry
  * inside a closed season, so the selection falls back to the top row.
  */
 int header(EpisodeTree.Group group){for(int i=0;i<rows.size();i++)if(rows.get(i).group==group&&rows.get(i).entry==null)return i;return 0;} int position(EpisodeTree.Entry entry){for(int i=0;i<rows.size();i++)if(rows.get(i).entry==entry)return i;return 0;}
 /**
  * With firstEpisode false, a click on the open season closes it and any other season opens,
  * closing the previous one. With true, the season always opens and the selection goes to the
  * current episode if it is there, else to the season's first entry, which exists because a group
  * is only created with a file in it. Otherwise the header is selected.
  */
 void expand(EpisodeTree.Group group,boolean firstEpisode){expanded=expanded==group&&!firstEpisode?null:group;rebuild();adapter.notifyDataSetChanged();int target=header(group);if(firstEpisode&&expanded!=null){EpisodeTree.Entry wanted=tree.find(current);target=position(wanted!=null&&group.entries.contains(wanted)?wanted:group.entries.get(0));}list.setSelection(target);}

 /**
  * The GlowFocus selector is drawn behind the row content because drawSelectorOnTop is false.
  */
 AlertDialog show(boolean stay){list=new ListView(activity);list.setDivider(new ColorDrawable(0x30596470));list.setDividerHeight(1);list.setSelector(new GlowFocus());list.setDrawSelectorOnTop(false);list.setPadding(dp(8),dp(4),dp(8),dp(4));list.setClipToPadding(true);list.setAdapter(adapter);
  // Header clicks open or close a season; episode clicks close the dialog unless stay is set, then
  // pass the file and its offset from EpisodeTree.resume.
  list.setOnItemClickListener((AdapterView<?> parent,View view,int position,long id)->{Row row=rows.get(position);if(row.entry==null)expand(row.group,false);else{if(!stay)dialog.dismiss();action.file(row.entry.file,EpisodeTree.resume(item,row.entry));}});
  // On TV, left collapses or jumps to the season header, right opens the season
  list.setOnKeyListener((View v,int key,KeyEvent e)->{if(!Ui.isTv(activity)||(key!=KeyEvent.KEYCODE_DPAD_LEFT&&key!=KeyEvent.KEYCODE_DPAD_RIGHT))return false;int pos=list.getSelectedItemPosition();if(pos<0||pos>=rows.size())return false;if(e.getAction()!=KeyEvent.ACTION_DOWN)return true;Row row=rows.get(pos);if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(row.entry!=null)list.setSelection(header(row.group));else if(expanded==row.group)expand(row.group,false);}else if(row.entry==null)expand(row.group,true);return true;});
  // Header bar: a 48dp back button that dismisses and then runs cancel, and under the heading the
  // series' "title", or "name" when that is absent, cut to one line. Side padding is 24dp on TV
  // instead of 12dp.
  LinearLayout root=Ui.column(activity);root.setPadding(dp(Ui.isTv(activity)?24:12),dp(12),dp(Ui.isTv(activity)?24:12),dp(12));root.setBackgroundColor(Ui.BG);LinearLayout head=new LinearLayout(activity);head.setGravity(Gravity.CENTER_VERTICAL);ImageButton back=Ui.iconPlain(activity,"back","Назад",()->{dialog.dismiss();cancel.run();});head.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout titles=Ui.column(activity);titles.setPadding(dp(12),0,0,0);titles.addView(LuxUi.heading(activity,"Сезоны и серии",19));TextView source=Ui.text(activity,item.optString("title",item.optString("name")),13,Ui.MUTED);source.setMaxLines(1);source.setEllipsize(TextUtils.TruncateAt.END);titles.addView(source);head.addView(titles,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));root.addView(head,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));Ui.gap(root,12);
  // The empty text replaces the list when rows is empty, that is, when the tree found no video
  // file. The focus links let the D-pad move between the back button and the list. The initial
  // selection resolves to the entry the constructor expanded, so its row is in rows.
  android.widget.FrameLayout center=new android.widget.FrameLayout(activity);center.setClipChildren(true);center.setClipToPadding(true);center.addView(list,new android.widget.FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));root.addView(center,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));TextView empty=Ui.text(activity,"В раздаче нет видеофайлов",16,Ui.MUTED);empty.setGravity(Gravity.CENTER);center.addView(empty,new android.widget.FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));list.setEmptyView(empty);dialog=Ui.page(activity,root);back.setId(View.generateViewId());list.setId(View.generateViewId());list.setNextFocusUpId(back.getId());back.setNextFocusDownId(list.getId());dialog.setOnCancelListener(d->cancel.run());list.requestFocus();EpisodeTree.Entry wanted=tree.initial(item,current);if(wanted!=null)list.setSelection(position(wanted));return dialog;}

 // Header rows get ids in a reserved range far below any file id
 final class Adapter extends BaseAdapter{public int getCount(){return rows.size();}public Object getItem(int p){return rows.get(p);}public long getItemId(int p){Row r=rows.get(p);return r.entry==null?-9223372036854771712L+r.group.season:r.entry.id;}public boolean hasStableIds(){return true;}public int getViewTypeCount(){return 2;}public int getItemViewType(int p){return rows.get(p).entry==null?0:1;}
  /**
   * Builds a row of the given type and stores the Holder as the frame's tag, which getView reads
   * back from recycled views; header rows are at least 58dp high, episode rows 64dp.
   */
  Holder create(boolean header){Holder h=new Holder();h.frame=new android.widget.FrameLayout(activity);h.frame.setPadding(dp(12),dp(10),dp(12),dp(10));h.frame.setMinimumHeight(dp(header?58:64));
   // Episode rows are indented and get a fixed-width number column where headers have the arrow.
   LinearLayout row=new LinearLayout(activity);row.setGravity(header?Gravity.CENTER_VERTICAL:Gravity.TOP);row.setBaselineAligned(true);if(header){h.arrow=new ImageView(activity);h.arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);row.addView(h.arrow,new LinearLayout.LayoutParams(dp(22),dp(22)));}else{row.setPadding(dp(Ui.isTv(activity)?22:12),0,0,0);h.number=Ui.text(activity,"",13,Ui.MUTED);row.addView(h.number,new LinearLayout.LayoutParams(dp(Ui.isTv(activity)?36:28),WRAP_CONTENT));}
   h.name=Ui.text(activity,"",header?16:14,Ui.TEXT);h.name.setTypeface(Typeface.create(header?"sans-serif-medium":"sans-serif",header?Typeface.BOLD:Typeface.NORMAL));h.name.setMaxLines(2);h.name.setEllipsize(TextUtils.TruncateAt.END);h.name.setPadding(dp(header?10:0),0,dp(8),0);row.addView(h.name,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
   // meta has a fixed width and is right-aligned, so counts and sizes line up in one column.
   h.meta=Ui.text(activity,"",Ui.isTv(activity)?12:11,Ui.MUTED);h.meta.setSingleLine(true);h.meta.setGravity(Gravity.RIGHT);row.addView(h.meta,new LinearLayout.LayoutParams(dp(header?98:(Ui.isTv(activity)?92:68)),WRAP_CONTENT));
   if(!header){h.state=new android.widget.FrameLayout(activity);row.addView(h.state,new LinearLayout.LayoutParams(dp(Ui.isTv(activity)?46:38),dp(22)));}
   h.frame.addView(row,new android.widget.FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.CENTER_VERTICAL));h.frame.setTag(h);return h;}
  /**
   * A recycled view always matches the row type because getItemViewType separates headers from
   * episodes, so the Holder has the views it needs; state is cleared on every bind. Episode 7
   * shows as "07" and a negative number as a dash. A check marks a watched episode, and a play
   * icon marks the current one when it has no progress. Otherwise a floored percentage is shown,
   * such as 42% for a fraction of 0.426.
   */
  public View getView(int p,View convert,ViewGroup parent){Row row=rows.get(p);boolean header=row.entry==null;Holder h=convert==null?create(header):(Holder)convert.getTag();if(header){h.arrow.setImageDrawable(new LuxIcon(expanded==row.group?"chevron_down":"chevron_right"));h.name.setText(row.group.title());h.meta.setText(row.group.count());h.frame.setContentDescription(row.group.title()+", "+row.group.count()+(expanded==row.group?", раскрыт":", свёрнут"));}else{EpisodeTree.Entry e=row.entry;h.number.setText(e.episode>=0?String.format(Locale.ROOT,"%02d",e.episode):"—");h.name.setText(e.title);h.meta.setText(Api.size(e.file.optLong("length",e.file.optLong("size"))));h.state.removeAllViews();org.json.JSONObject progress=EpisodeTree.saved(item,e);boolean watched=progress!=null&&progress.optBoolean("watched");int percent=progress==null?0:(int)Math.floor(ProgramProgress.fraction(progress.optLong("position"),progress.optLong("duration"),watched)*100.0);if(watched||(percent==0&&e.id==current)){ImageView icon=new ImageView(activity);icon.setImageDrawable(new LuxIcon(watched?"check":"play"));icon.setScaleType(ImageView.ScaleType.FIT_CENTER);h.state.addView(icon,new android.widget.FrameLayout.LayoutParams(dp(18),dp(18),Gravity.TOP|Gravity.RIGHT));}else if(percent>0){TextView text=Ui.text(activity,percent+"%",12,Ui.MUTED);text.setGravity(Gravity.RIGHT);h.state.addView(text,new android.widget.FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP));}h.frame.setContentDescription((row.group.title()+", ")+(e.episode>=0?("серия "+e.episode+", "):"")+e.title+", "+h.meta.getText()+(watched?", просмотрено":(percent>0?", просмотрено "+percent+"%":"")));}return h.frame;}}
}
