/*
 * Keeps, for each named cache file, a map from audio URLs to locally cached files, and runs the
 * download, save, load and update work by starting worker services with intents. Four inner
 * receivers take the workers' local broadcasts, update the current AudioCacheMap and the shared
 * state (currentFile, savingFile, loadingFile, queuedLoad, pendingDownloads, activeDownloads), and
 * re-announce results as this service's own broadcasts. A static registry of maps keyed by cache
 * file name lets maps be reused, merged and saved by name. Each started download holds the service
 * in the foreground with a progress notification. When the last download ends, unsaved changes are
 * written and the notification is removed. onCreate must run first, because it creates
 * broadcastManager and registers the receivers.
 */
package com.music.millindgabasongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements AudioCacheController {
/**
 * Commands accepted by onStartCommand; the actions after ACTION_DELETE are the broadcasts this
 * service sends through broadcastManager.
 */
private static final String ACTION_START="com.music.millindgabasongs.AudioCache.action.START";
private static final String ACTION_SAVE_CACHE="com.music.millindgabasongs.AudioCache.action.SAVE_CACHE";
private static final String ACTION_LOAD_CACHE="com.music.millindgabasongs.AudioCache.action.LOAD_CACHE";
private static final String ACTION_SET_ITEM="com.music.millindgabasongs.AudioCache.action.SET_ITEM";
private static final String ACTION_DOWNLOAD="com.music.millindgabasongs.AudioCache.action.DOWNLOAD";
private static final String ACTION_DELETE="com.music.millindgabasongs.AudioCache.action.DELETE";
private static final String ACTION_SAVED="com.music.millindgabasongs.AudioCache.broadcast.SAVED";
private static final String ACTION_LOADED="com.music.millindgabasongs.AudioCache.broadcast.LOADED";
private static final String ACTION_STATUS_CHANGE="com.music.millindgabasongs.AudioCache.broadcast.STATUS_CHANGE";
private static final String ACTION_DOWNLOADING="com.music.millindgabasongs.AudioCache.broadcast.DOWNLOADING";
private static final String ACTION_DOWNLOADED="com.music.millindgabasongs.AudioCache.broadcast.DOWNLOADED";
private static final String ACTION_DELETED="com.music.millindgabasongs.AudioCache.broadcast.DELETED";
private static final String ACTION_ALREADY_IN_CACHE="com.music.millindgabasongs.AudioCache.broadcast.ALREADY_IN_CACHE";
private static final String ACTION_CANCELLED="com.music.millindgabasongs.AudioCache.broadcast.CANCELLED";
private static final String ACTION_ERROR="com.music.millindgabasongs.AudioCache.broadcast.ERROR";
/**
 * Extra keys used both in intents sent to the workers and in the broadcasts read back from them,
 * so both sides must use the same strings.
 */
private static final String EXTRA_TIMESTAMP = "com.music.millindgabasongs.extra.TIMESTAMP";
private static final String EXTRA_FILENAME="com.music.millindgabasongs.extra.FILENAME";
private static final String EXTRA_FILE="com.music.millindgabasongs.extra.FILE";
private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.music.millindgabasongs.extra.AUDIO_CACHE_FILENAME";
private static final String EXTRA_FROM_URI="com.music.millindgabasongs.extra.FROM_URI";
private static final String EXTRA_TO_PATH="com.music.millindgabasongs.extra.TO_PATH";
private static final String EXTRA_ACCEPT_HEADER="com.music.millindgabasongs.extra.ACCEPT_HEADER";
private static final String EXTRA_UNACCEPTABLE_MIME_TYPES="com.music.millindgabasongs.extra.UNACCEPTABLE_MIME_TYPES";
private static final String EXTRA_PROGRESS_BYTES="com.music.millindgabasongs.extra.PROGRESS_BYTES";
private static final String EXTRA_TOTAL_BYTES="com.music.millindgabasongs.extra.TOTAL_BYTES";
private static final String EXTRA_KEY="com.music.millindgabasongs.extra.KEY";
private static final String EXTRA_PATH="com.music.millindgabasongs.extra.PATH";
private static final String EXTRA_AUTOPLAY="com.music.millindgabasongs.extra.AUTOPLAY";
private static final String EXTRA_AUTOPLAY_INTENT="com.music.millindgabasongs.extra.AUTOPLAY_INTENT";
private static final String EXTRA_OVERWRITE="com.music.millindgabasongs.extra.OVERWRITE";
private static final String EXTRA_ERROR_MESSAGE="com.music.millindgabasongs.extra.ERROR_MESSAGE";
private static final String EXTRA_MERGE_AND_DELETE="com.music.millindgabasongs.extra.MERGE_AND_DELETE";
private static final String EXTRA_ONLY_IF_CHANGED="com.music.millindgabasongs.extra.ONLY_IF_CHANGED";
private static final String EXTRA_STATUS="com.music.millindgabasongs.extra.STATUS";
/**
 * markNotFound stores a true flag under PREF_NOT_FOUND plus the cache file name in this
 * preferences file, and isNotFound reads it back.
 */
private static final String PREFS_FILE="AudioCacheService";
private static final String PREF_NOT_FOUND="notfound_";
/**
 * Raised by one on every startForegroundNotification call, made for each download that is started,
 * and lowered only in finishDownload. The foreground notification is removed when it reaches zero.
 */
private int activeDownloads;
/**
 * Capacity handed to every AudioCacheMap built here and reported by cacheSize.
 */
private static final int MAX_FILES=1024;
/**
 * Built lazily by getNotificationBuilder and reused, so progress updates change only the text and
 * progress bar.
 */
private NotificationCompat.Builder notificationBuilder;
private NotificationManager notificationManager;
/**
 * Turns a map-driven delete result into a DELETED broadcast or an ERROR broadcast carrying a
 * localized message; setCurrent and mergeCache attach it to each map that becomes current.
 */
private AudioCacheMap.DeleteListener deleteListener=new AudioCacheMap.DeleteListener(){
@Override
public final void onDeleteFinished(String fromUri, String toPath, boolean success) {
if (success==true) {broadcastDeleted(fromUri, toPath);}
else {String msg=getString(R.string.unable_to_delete_file,toPath);broadcastError(fromUri,msg);}
}
};
/**
 * The map in use. setCurrent and mergeCache replace it, and onDestroy sets it to null, which is
 * why the delegating methods check it for null.
 */
AudioCacheMap cacheMap=new AudioCacheMap(MAX_FILES,deleteListener);

/**
 * Static, so registered maps outlive a single service instance; created lazily by registerMap as a
 * ConcurrentHashMap.
 */
private static Map<String,AudioCacheMap> cacheMaps;
/**
 * Name of the cache file cacheMap belongs to, or "" when none is current; each download carries it
 * so the receivers can tell whether a result belongs to it.
 */
String currentFile="";
/**
 * Name of the file a save is running for, or "". It stops a duplicate save for the same file, and
 * saver broadcasts for any other name are ignored.
 */
private String savingFile;
/**
 * Same role as savingFile, for loads.
 */
private String loadingFile;
/**
 * A load waiting for the running save; the saver receiver starts it once the save ends in any way,
 * and startLoader clears it.
 */
private String queuedLoad="";
/**
 * hasChanges compares these: a change at 5000 ms with the last save at 4000 ms means there is
 * something to save.
 */
private long lastChangeTime;
private long lastSaveTime;
/**
 * URLs whose download is counted in activeDownloads and not yet finished; null when empty.
 */
private Set<String> pendingDownloads;

/**
 * These setters do nothing when cacheMap is null, for example after onDestroy.
 */
public final void setProgress(String fromURI, int progress) {if (cacheMap!=null) {cacheMap.setProgress(fromURI,progress);}}
public final void setProgressAndStatus(String fromURI, int progress, CacheItem.CacheState state) {if (cacheMap!=null) {cacheMap.setProgressAndStatus(fromURI,progress,state);}}
public final void setStatus(String fromURI, CacheItem.CacheState state) {if (cacheMap!=null) {cacheMap.setStatus(fromURI,state);}}


/**
 * When set, statusCallback passes every status change on to it after broadcasting.
 */
private AudioCacheController.StatusListener statusListener;


/**
 * Handles the three possible ends of an AudioCacheSaver run. Each end clears savingFile and then
 * starts any queued load, so that load runs only after the save has finished.
 */
public class AudioCacheSaverReceiver
extends BroadcastReceiver {
@Override
public void onReceive(Context ctxt, Intent intent) {
String action=intent.getAction();

if ("com.music.millindgabasongs.AudioCacheSaver.broadcast.SAVED".equals(action)==true) {
String fileName=intent.getStringExtra(EXTRA_FILENAME);
// A result for a file other than the one being saved is dropped, for example a late result from an
// earlier save.
if (fileName==null || fileName.equals(savingFile)==false) {return;}
// Stamping the save time makes hasChanges false until the next status change.
lastSaveTime=System.currentTimeMillis();
Intent dIntent=new Intent();
dIntent.setAction(ACTION_SAVED);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_FILENAME,fileName);
broadcastManager.sendBroadcast(dIntent);
savingFile="";
if (queuedLoad!=null && queuedLoad.length()>0) {
startLoader(queuedLoad);
queuedLoad="";
}
}
else 
if ("com.music.millindgabasongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)==true) {
String fileName=intent.getStringExtra(EXTRA_FILENAME);
if (fileName==null || fileName.equals(savingFile)==false) {return;}
broadcastCancelled(fileName);
savingFile="";
if (queuedLoad!=null && queuedLoad.length()>0) {
startLoader(queuedLoad);
queuedLoad="";
}
}
else 
if ("com.music.millindgabasongs.AudioCacheSaver.broadcast.ERROR".equals(action)==true) {
String fileName=intent.getStringExtra(EXTRA_FILENAME);
if (fileName==null || fileName.equals(savingFile)==false) {return;}
// This error broadcast carries an empty file extra and no message.
broadcastError();
savingFile="";
if (queuedLoad!=null && queuedLoad.length()>0) {
startLoader(queuedLoad);
queuedLoad="";
}
}
}
}


/**
 * Handles AudioCacheLoader results. A plain load makes the loaded file current. A load flagged
 * EXTRA_MERGE_AND_DELETE folds the current records into the loaded map through mergeCache.
 */
public class AudioCacheLoaderReceiver
extends BroadcastReceiver {
@Override
public void onReceive(Context ctxt, Intent intent) {
String action=intent.getAction();

if ("com.music.millindgabasongs.AudioCacheLoader.broadcast.LOADED".equals(action)==true) {
String fileName=intent.getStringExtra(EXTRA_FILENAME);
// An empty or missing file name is ignored.
if (fileName==null || fileName.length()<=0) {;}
else 
if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)==true) {
// LOADED is sent only when mergeCache actually merged; a refused merge is silent.
if (mergeCache(fileName)==true) {
lastChangeTime=System.currentTimeMillis();
broadcastLoaded(fileName);
}
}
else {
// If the current file changed while loading, the result is dropped and only the loading flag is
// cleared, so a later load of that file can start.
if (fileName.equals(currentFile)==false) {if (fileName.equals(loadingFile)==true) {loadingFile="";} return;}
// setCurrent takes the map registered under fileName, if there is one. With merge true, it folds
// the previous map's items into that map.
setCurrent(fileName,true);
if (fileName.equals(queuedLoad)) {queuedLoad="";}
lastChangeTime=System.currentTimeMillis();
broadcastLoaded(fileName);
loadingFile="";
}
}
else 
if ("com.music.millindgabasongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)==true) {
String fileName=intent.getStringExtra(EXTRA_FILENAME);
if (fileName==null || fileName.equals(loadingFile)==false) {return;}
broadcastCancelled(fileName);
loadingFile="";
}
else 
if ("com.music.millindgabasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)==true) {
String fileName=intent.getStringExtra(EXTRA_FILENAME);
if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)==true) {
// A missing file in a merge load is recorded in preferences, so isNotFound reports it from then
// on.
markNotFound(AudioCacheService.this,fileName);
}
else {
if (fileName==null || fileName.equals(loadingFile)==false) {return;}
broadcastError();
loadingFile="";
}
}
else 
if ("com.music.millindgabasongs.AudioCacheLoader.broadcast.ERROR".equals(action)==true) {
String fileName=intent.getStringExtra(EXTRA_FILENAME);
// Errors in merge loads are ignored; only a plain load for loadingFile reports an error.
if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)==true) {;}
else 
if (fileName!=null && fileName.equals(loadingFile)==true) {
broadcastError();
loadingFile="";
}
}
}
}


/**
 * Handles AudioCacheUpdater results, which sendSetDownloaded requests for downloads that belonged
 * to a non-current cache file. The key is the download URL.
 */
public class AudioCacheUpdaterReceiver
extends BroadcastReceiver {
@Override
public void onReceive(Context ctxt, Intent intent) {
String action=intent.getAction();

if ("com.music.millindgabasongs.AudioCacheUpdater.broadcast.SAVED".equals(action)==true) {
String key=intent.getStringExtra(EXTRA_KEY);
if (key!=null && key.length()>0) {
String path=intent.getStringExtra(EXTRA_PATH);
if (intent.getBooleanExtra(EXTRA_AUTOPLAY,false)==true) {
PendingIntent pi=intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
if (pi!=null) {
// A cancelled PendingIntent is ignored, so autoplay is just skipped.
try {pi.send();} catch (PendingIntent.CanceledException ex) {;}
}
}
// Only a download counted in pendingDownloads lowers activeDownloads. Otherwise the result is only
// broadcast, which keeps the counter from going below the number of started downloads.
if (isPending(key)==true) {
removePending(key);
broadcastDownloaded(key,path);
finishDownload();
}
else 
{broadcastDownloaded(key,path);}
}
}
else 
if ("com.music.millindgabasongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)==true) {
String key=intent.getStringExtra(EXTRA_KEY);
if (key==null || key.length()<=0) {return;}
if (isPending(key)==true) {
removePending(key);
finishDownload();
}
}
else 
if ("com.music.millindgabasongs.AudioCacheUpdater.broadcast.ERROR".equals(action)==true) {
String key=intent.getStringExtra(EXTRA_KEY);
if (key==null || key.length()<=0) {return;}
if (isPending(key)==true) {
removePending(key);
finishDownload();
}
}
}
}


/**
 * Handles FileDownloader broadcasts. It updates the current map for URLs it holds, or for
 * downloads tagged with the current file, keeps pendingDownloads and the foreground notification
 * in step, and passes results for other cache files on to AudioCacheUpdater.
 */
public class FileDownloaderReceiver
extends BroadcastReceiver {
@Override
public void onReceive(Context ctxt, Intent intent) {
String action=intent.getAction();
String fileName=intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
// true when the download was started for the cache file that is currently in use
boolean isCurrent=(fileName!=null && fileName.equals(currentFile)==true);

if ("com.music.millindgabasongs.FileDownloader.broadcast.DOWNLOADING".equals(action)==true) {
String fromURI=intent.getStringExtra(EXTRA_FROM_URI);
if (fromURI==null || fromURI.length()<=0) {return;}
if (isCurrent==true || cacheMap.contains(fromURI)==true) {
String toPath=intent.getStringExtra(EXTRA_TO_PATH);
cacheMap.setStatus(fromURI,CacheItem.CacheState.DOWNLOADING);
// pendingDownloads is a set, so adding a URL that download already added changes nothing.
addPending(fromURI);
Intent dIntent=new Intent();
dIntent.setAction(ACTION_DOWNLOADING);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_FROM_URI,fromURI);
dIntent.putExtra(EXTRA_TO_PATH,toPath);
broadcastManager.sendBroadcast(dIntent);
}
}

if ("com.music.millindgabasongs.FileDownloader.broadcast.DOWNLOADED".equals(action)==true) {
String fromURI=intent.getStringExtra(EXTRA_FROM_URI);
if (fromURI==null || fromURI.length()<=0) {return;}
if (isCurrent==true || cacheMap.contains(fromURI)==true) {
String toPath=intent.getStringExtra(EXTRA_TO_PATH);
cacheMap.setDownloaded(fromURI,true);
cacheMap.setStatus(fromURI,CacheItem.CacheState.DOWNLOADED);
if (intent.getBooleanExtra(EXTRA_AUTOPLAY,false)==true) {
PendingIntent pi=intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
if (pi!=null) {
try {pi.send();} catch (PendingIntent.CanceledException ex) {;}
}
}
// Taken before removePending, because after removal isPending would always be false.
boolean isPending=(isCurrent==true || isPending(fromURI)==true);
removePending(fromURI);
broadcastDownloaded(fromURI,toPath);
// finishDownload runs once per tracked download, so each start is matched by exactly one
// decrement.
if (isPending==true) {finishDownload();}
}
// The download was started for another cache file, so that file's records are updated by
// AudioCacheUpdater. This runs even if the current map also holds the URL.
if (isCurrent==false) {
String toPath=intent.getStringExtra(EXTRA_TO_PATH);
// The whole downloader intent is passed along, so its extras, such as autoplay, reach the updater.
sendSetDownloaded(fileName,fromURI,toPath,intent);
}
}
else 
if ("com.music.millindgabasongs.FileDownloader.broadcast.PROGRESS".equals(action)==true) {
String fromURI=intent.getStringExtra(EXTRA_FROM_URI);
if (fromURI==null || fromURI.length()<=0) {return;}
if (isCurrent==true || cacheMap.contains(fromURI)==true) {
long bytesRead=intent.getLongExtra(EXTRA_PROGRESS_BYTES,0);
long bytesTotal=intent.getLongExtra(EXTRA_TOTAL_BYTES,0);
String displayName="";
String toPath=intent.getStringExtra(EXTRA_TO_PATH);
// Only the last path segment is shown, for example "song.mp3" for "/cache/audio/song.mp3".
if (toPath!=null) {displayName=AudioCacheService.baseName(toPath);}
Notification notification=getNotificationBuilder().setContentText(displayName).setProgress((int)bytesTotal,(int)bytesRead,false).build();
// Uses the same id as startForeground, so this replaces the foreground notification instead of
// adding a second one.
notificationManager.notify(R.id.audio_download_notification,notification);
}
}
else 
if ("com.music.millindgabasongs.FileDownloader.broadcast.CANCELLED".equals(action)==true) {
String fromURI=intent.getStringExtra(EXTRA_FROM_URI);
if (fromURI==null || fromURI.length()<=0) {return;}
if (isCurrent==true || cacheMap.contains(fromURI)==true) {
cacheMap.setStatus(fromURI,CacheItem.CacheState.CANCELLED);
if (isCurrent==true || isPending(fromURI)==true) {
removePending(fromURI);
finishDownload();
}
}
}
else 
if ("com.music.millindgabasongs.FileDownloader.broadcast.ERROR".equals(action)==true) {
String fromURI=intent.getStringExtra(EXTRA_FROM_URI);
if (fromURI==null || fromURI.length()<=0) {return;}
if (isCurrent==true || cacheMap.contains(fromURI)==true) {
cacheMap.setStatus(fromURI,CacheItem.CacheState.ERROR);
String errorMessage=intent.getStringExtra(EXTRA_ERROR_MESSAGE);
// With a message, the ERROR broadcast carries the message and the URL; without one, it carries an
// empty file extra.
if (errorMessage!=null && errorMessage.length()>0) {
Intent dIntent=new Intent();
dIntent.setAction(ACTION_ERROR);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_ERROR_MESSAGE,errorMessage);
dIntent.putExtra(EXTRA_FILE,fromURI);
broadcastManager.sendBroadcast(dIntent);
}
else {
broadcastError();
}
if (isCurrent==true || isPending(fromURI)==true) {
removePending(fromURI);
finishDownload();
}
}
}
}
}

private AudioCacheSaverReceiver saverReceiver;
private AudioCacheLoaderReceiver loaderReceiver;
private AudioCacheUpdaterReceiver updaterReceiver;
private FileDownloaderReceiver downloaderReceiver;
LocalBroadcastManager broadcastManager;


public final void setDownloaded(String fromURI, boolean isDownloaded) {
if (cacheMap!=null) {cacheMap.setDownloaded(fromURI,isDownloaded);}
}


/**
 * Returns true when the URL is already downloading, already cached, or a download was started.
 * Returns false when there is no map, the URL is empty, or WifiOnlyPolicy forbids downloading.
 * Progress and results arrive later through FileDownloaderReceiver.
 */
public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
// A second request for a pending URL starts nothing, so activeDownloads is not raised twice for
// one file.
if (isPending(url)==true) {return true;}
if (cacheMap==null || url==null || url.length()<=0) {return false;}
// A cached entry whose file is gone falls through and is downloaded again; overwrite true always
// skips this check.
if (overwrite==false && cacheMap.isDownloaded(url)==true) {
String cachePath=cacheMap.getPath(url);
if (new File(cachePath).exists()) {
cacheMap.setStatus(url,CacheItem.CacheState.READY);
notifyAlreadyInCache(url,cachePath);
return true;
}
}
if (WifiOnlyPolicy.isAllowed()==true) {
cacheMap.setStatus(url,CacheItem.CacheState.QUEUED);
// mkdirs returns false when the directory already exists, so its result is not checked.
File f=new File(cacheMap.getDirectory());
f.mkdirs();
// The new file name is stored before getPath is called, so the target path below uses it.
String tempFileName=cacheMap.createFileName(url);
cacheMap.setFileName(url,tempFileName);
Intent intent=new Intent(this,FileDownloader.class);
intent.putExtra(EXTRA_FROM_URI,url);
intent.putExtra(EXTRA_TO_PATH,cacheMap.getPath(url));
intent.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
intent.putExtra(EXTRA_AUTOPLAY,autoPlay);
// Tags the download with the file current now, so results arriving after a switch of cache file
// are routed to the updater.
intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
if (autoPlayIntent!=null) {intent.putExtra(EXTRA_AUTOPLAY_INTENT,autoPlayIntent);}
// The downloader is always told not to overwrite; the overwrite argument only decides whether the
// cached-file check above is skipped.
intent.putExtra(EXTRA_OVERWRITE,false);
ArrayList<String> unacceptableTypes=new ArrayList<String>();
// text/html is listed as unacceptable, so FileDownloader is told to reject responses of that type.
unacceptableTypes.add("text/html");
intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,unacceptableTypes);
// Only a download that starts adds one to activeDownloads; its end lowers it again.
startForegroundNotification(getNotificationBuilder().setContentText("").build());
startService(intent);
addPending(url);
return true;
}
return false;
}
/**
 * Same as download with no overwrite and no autoplay.
 */
public final boolean downloadIfNeeded(String url) {return download(url,false,false,null);}


/**
 * Returns "" when no map is current.
 */
public final String getCacheDirectory() {
if (cacheMap!=null) {return cacheMap.getDirectory();}
return "";
}


/**
 * Posts to the "audio_cache" channel that onCreate creates on Android 8 and later. The
 * notification is ongoing and alerts only once, so repeated progress updates stay quiet.
 */
private NotificationCompat.Builder getNotificationBuilder() {
if (notificationBuilder==null) {
notificationBuilder=new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
	.setContentTitle(getString(R.string.status_downloading))
	.setCategory(NotificationCompat.CATEGORY_SERVICE)
	.setSmallIcon(android.R.drawable.stat_sys_download)
	.setTicker("")
	.setOnlyAlertOnce(true)
	.setOngoing(true)
	.setShowWhen(false);
}
return notificationBuilder;
}


/**
 * Returns false when there is no map, the URL is empty, policy forbids it, or the URL is not
 * marked downloaded. Otherwise it returns true, and a real file deletion finishes later with a
 * DELETED or ERROR broadcast.
 */
public final boolean delete(final String fromURI) {
if (cacheMap==null) {return false;}
if (fromURI==null || fromURI.length()<=0) {return false;}
if (WifiOnlyPolicy.isAllowed()==false) {return false;}
if (cacheMap.isDownloaded(fromURI)==false) {return false;}
final String path=cacheMap.getPath(fromURI);
// No stored path: true is returned and the entry is left as it is.
if (path==null || path.length()<=0) {return true;}
if (new File(path).exists()==true) {
// FileDeleteTask deletes off the calling thread; the entry is marked not downloaded and READY only
// after a successful delete.
FileDeleteTask dt=new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
@Override
public final void onDeleteFinished(boolean result) {
if (result==true) {
cacheMap.setDownloaded(fromURI,false);
cacheMap.setStatus(fromURI,CacheItem.CacheState.READY);
broadcastDeleted(fromURI,path);
}
else {
broadcastError(fromURI,getString(R.string.unable_to_delete_file,path));
}
}
});
dt.execute(path);
}
else {
// The file is already gone, so only the record is reset, without any broadcast.
cacheMap.setDownloaded(fromURI,false);
cacheMap.setStatus(fromURI,CacheItem.CacheState.READY);
}

return true;

}


public final CacheItem getItem(String fromURI) {
if (cacheMap!=null) {return cacheMap.getItem(fromURI);}
// With no map, an empty CacheItem is returned instead of null.
return CacheItem.empty();
}


public final boolean contains(String fromURI) {
if (cacheMap!=null) {return cacheMap.contains(fromURI);}
return false;
}


public final boolean isDownloaded(String fromURI) {
if (cacheMap!=null) {return cacheMap.isDownloaded(fromURI);}
return false;
}


public final String getPath(String fromURI) {
if (cacheMap!=null) {return cacheMap.getPath(fromURI);}
return "";
}


public final String getFileName(String fromURI) {
if (cacheMap!=null) {return cacheMap.getFileName(fromURI);}
return "";
}


static public int cacheSize() {return MAX_FILES;}


/**
 * Saves the current map under fileName through startSaver, which ignores an empty name or a save
 * already running for it.
 */
final void save(String fileName) {
startSaver(fileName,cacheMap);
}


/**
 * After closing, no file is current. The closed file's map stays registered, so a save just
 * started for it still finds its records.
 */
final void closeCache(String fileName) {
if (fileName!=null && fileName.equals(currentFile)==true) {currentFile="";}
}


/**
 * Registers the map under fileName before starting AudioCacheSaver, so getCacheMap(fileName)
 * returns it while the save runs; savingFile then filters the saver's broadcasts.
 */
private void startSaver(String fileName, AudioCacheMap acm) {
if (fileName==null || fileName.length()<=0) {return;}
if (acm==null) {return;}
if (fileName.equals(savingFile)==true) {return;}
Intent intent=new Intent(this,AudioCacheSaver.class);
registerMap(fileName,acm);
intent.putExtra(EXTRA_FILENAME,fileName);
savingFile=fileName;
// Started as a foreground service, so it can be started from the background on Android 8 and
// later.
ContextCompat.startForegroundService(this, intent);
}


/**
 * Skips a load already running for the same file. A started load counts as the queued one if the
 * names match.
 */
final void startLoader(String fileName) {
if (fileName==null || fileName.length()<=0) {return;}
if (fileName.equals(loadingFile)==true) {return;}
Intent intent=new Intent(this,AudioCacheLoader.class);
intent.putExtra(EXTRA_FILENAME,fileName);
loadingFile=fileName;
startService(intent);
if (fileName.equals(queuedLoad)==true) {queuedLoad="";}
}


/**
 * Makes fileName the current cache. If no map is registered for it, a new empty map becomes
 * current and a load is started to fill it. Otherwise the registered map is reused, with the
 * previous map's items merged in when merge is true.
 */
final void setCurrent(String fileName, boolean merge) {
AudioCacheMap acm=getCacheMap(fileName);
if (acm==null) {
cacheMap=new AudioCacheMap(MAX_FILES,deleteListener);
cacheMap.statusListener=statusCallback;
registerMap(fileName,cacheMap);
startLoader(fileName);
}
else {
// Listeners are attached again, because the registered map may have been created elsewhere or
// detached by onDestroy.
acm.deleteListener=deleteListener;
acm.statusListener=statusCallback;
if (merge==true && cacheMap!=null && acm!=cacheMap) {
acm.mergeFrom(cacheMap);
}
cacheMap=acm;
}
currentFile=fileName;
}


final void broadcastDownloaded(String fromURI, String toPath) {
Intent dIntent=new Intent();
dIntent.setAction(ACTION_DOWNLOADED);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_FROM_URI,fromURI);
dIntent.putExtra(EXTRA_TO_PATH,toPath);
broadcastManager.sendBroadcast(dIntent);
}


final void broadcastLoaded(String fileName) {
Intent dIntent=new Intent();
dIntent.setAction(ACTION_LOADED);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_FILENAME,fileName);
broadcastManager.sendBroadcast(dIntent);
}


private void notifyAlreadyInCache(String fromURI, String toPath) {
Intent dIntent=new Intent();
dIntent.setAction(ACTION_ALREADY_IN_CACHE);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_FROM_URI,fromURI);
dIntent.putExtra(EXTRA_TO_PATH,toPath);
broadcastManager.sendBroadcast(dIntent);
}


final void broadcastCancelled(String fileName) {
Intent dIntent=new Intent();
dIntent.setAction(ACTION_CANCELLED);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_FILENAME,fileName);
broadcastManager.sendBroadcast(dIntent);
}


final void broadcastDeleted(String fromURI, String deletedPath) {
Intent dIntent=new Intent();
dIntent.setAction(ACTION_DELETED);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_FROM_URI,fromURI);
dIntent.putExtra(EXTRA_TO_PATH,deletedPath);
broadcastManager.sendBroadcast(dIntent);
}


/**
 * Error broadcast with an empty file extra and no message.
 */
final void broadcastError() {
Intent dIntent=new Intent();
dIntent.setAction(ACTION_ERROR);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_FILE,"");
broadcastManager.sendBroadcast(dIntent);
}


final void broadcastError(String fromURI, String errorMessage) {
Intent dIntent=new Intent();
dIntent.setAction(ACTION_ERROR);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_ERROR_MESSAGE,errorMessage);
dIntent.putExtra(EXTRA_FILE,fromURI);
broadcastManager.sendBroadcast(dIntent);
}


/**
 * Sets up the broadcast manager, the notification channel (needed on Android 8 and later), a fresh
 * map if none is usable, and the four receivers. Each receiver is registered only if it is not
 * already registered.
 */
@Override
public void onCreate() {
super.onCreate();
broadcastManager=LocalBroadcastManager.getInstance(this);

notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
NotificationChannel notificationChannel=new NotificationChannel("audio_cache",
	getString(R.string.audio_manager_notification_channel),
	NotificationManager.IMPORTANCE_LOW);
notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
notificationChannel.setShowBadge(false);
notificationChannel.enableLights(false);
notificationChannel.enableVibration(false);
notificationManager.createNotificationChannel(notificationChannel);
}

// The shared EMPTY map is replaced by a map of its own before a listener is attached to it.
if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
cacheMap=new AudioCacheMap(MAX_FILES,deleteListener);
}
cacheMap.statusListener=statusCallback;

if (downloaderReceiver==null) {
IntentFilter filter=new IntentFilter("com.music.millindgabasongs.FileDownloader.broadcast.DOWNLOADED");
filter.addAction("com.music.millindgabasongs.FileDownloader.broadcast.DOWNLOADING");
filter.addAction("com.music.millindgabasongs.FileDownloader.broadcast.PROGRESS");
filter.addAction("com.music.millindgabasongs.FileDownloader.broadcast.CANCELLED");
filter.addAction("com.music.millindgabasongs.FileDownloader.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
downloaderReceiver=new FileDownloaderReceiver();
broadcastManager.registerReceiver(downloaderReceiver, filter);
}

if (saverReceiver==null) {
IntentFilter filter=new IntentFilter("com.music.millindgabasongs.AudioCacheSaver.broadcast.SAVED");
filter.addAction("com.music.millindgabasongs.AudioCacheSaver.broadcast.CANCELLED");
filter.addAction("com.music.millindgabasongs.AudioCacheSaver.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
saverReceiver=new AudioCacheSaverReceiver();
broadcastManager.registerReceiver(saverReceiver, filter);
// A new saver receiver has missed any earlier results, so the save flag starts cleared;
// loadingFile below is reset for the same reason.
savingFile="";
}
if (loaderReceiver==null) {
IntentFilter filter=new IntentFilter("com.music.millindgabasongs.AudioCacheLoader.broadcast.LOADED");
filter.addAction("com.music.millindgabasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
filter.addAction("com.music.millindgabasongs.AudioCacheLoader.broadcast.CANCELLED");
filter.addAction("com.music.millindgabasongs.AudioCacheLoader.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
loaderReceiver=new AudioCacheLoaderReceiver();
broadcastManager.registerReceiver(loaderReceiver, filter);
loadingFile="";
}

if (updaterReceiver==null) {
IntentFilter filter=new IntentFilter("com.music.millindgabasongs.AudioCacheUpdater.broadcast.SAVED");
filter.addAction("com.music.millindgabasongs.AudioCacheUpdater.broadcast.CANCELLED");
filter.addAction("com.music.millindgabasongs.AudioCacheUpdater.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
updaterReceiver=new AudioCacheUpdaterReceiver();
broadcastManager.registerReceiver(updaterReceiver, filter);
}

}


/**
 * Receivers are unregistered first, so no worker result touches the map while it is torn down.
 */
@Override
public void onDestroy()
{
if (downloaderReceiver!=null) {
broadcastManager.unregisterReceiver(downloaderReceiver);
downloaderReceiver=null;
}
if (saverReceiver!=null) {
broadcastManager.unregisterReceiver(saverReceiver);
saverReceiver=null;
savingFile="";
}
if (loaderReceiver!=null) {
broadcastManager.unregisterReceiver(loaderReceiver);
loaderReceiver=null;
loadingFile="";
}
if (updaterReceiver!=null) {
broadcastManager.unregisterReceiver(updaterReceiver);
updaterReceiver=null;
}

// Runs before cacheMap is set to null, because startSaver returns early for a null map.
saveIfChanged();

// Listeners are detached, because the map can stay in the static registry after this service is
// gone.
if (cacheMap!=null) {cacheMap.statusListener=null;cacheMap.deleteListener=null;}
cacheMap=null;

super.onDestroy();

}


@Override
public void onLowMemory() {
super.onLowMemory();
}


@Override
public void onTaskRemoved(Intent rootIntent) {
super.onTaskRemoved(rootIntent);
}


/**
 * Returning true makes Android call onRebind for later binds.
 */
@Override
public boolean onUnbind(Intent intent) {
return true;
}


@Override
public IBinder onBind(Intent intent) {
return new ServiceBinder<AudioCacheService>(this);
}


/**
 * Handles command intents by action; every path returns START_NOT_STICKY, so a killed service is
 * not restarted just to redeliver them.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startid) {
String action=intent.getAction();
if (action.equals(ACTION_START)==true) {
;
}
else 
if (action.equals(ACTION_SAVE_CACHE)==true) {
// With no file name, the current file is saved; if that is also empty, startSaver ignores the
// request.
String fileName=intent.getStringExtra(EXTRA_FILENAME);
if (fileName==null || fileName.length()==0) {
if (currentFile!=null && currentFile.length()>0) {
fileName=currentFile;
}
}
// With EXTRA_ONLY_IF_CHANGED, a save happens only when a status changed after the last completed
// save.
if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false)==false || hasChanges()==true)
{save(fileName);}
}
else 
if (action.equals(ACTION_LOAD_CACHE)==true) {
String fileName=intent.getStringExtra(EXTRA_FILENAME);
if (fileName==null || fileName.length()==0) {
// There is nothing to load when no file is named and none is current.
if (currentFile==null || currentFile.length()<=0) {return START_NOT_STICKY;}
fileName=currentFile;
}
startLoader(fileName);
}
else 
if(action.equals(ACTION_SET_ITEM)==true) {
;
}
else 
if (action.equals(ACTION_DOWNLOAD)==true) {
String fromUri=intent.getStringExtra(EXTRA_FROM_URI);
boolean overwrite=intent.getBooleanExtra(EXTRA_OVERWRITE,false);
boolean autoPlay=intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
PendingIntent autoPlayIntent=intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
download(fromUri,overwrite,autoPlay,autoPlayIntent);
}
else 
if (action.equals(ACTION_DELETE)==true) {
String fromUri=intent.getStringExtra(EXTRA_FROM_URI);
delete(fromUri);
}
return START_NOT_STICKY;
}


private void saveIfChanged() {
if (hasChanges()==false) {return;}
startSaver(currentFile, cacheMap);
}


/**
 * True only when the last status change came after the last confirmed save; both start at 0, so it
 * stays false until the first change.
 */
private boolean hasChanges()
{return (lastChangeTime>lastSaveTime);}


/**
 * A null map removes the entry for fileName; an empty name is ignored.
 */
public static void registerMap(String fileName, AudioCacheMap acm) {
if (fileName==null || fileName.length()<=0) {return;}
if (cacheMaps==null) {cacheMaps=new ConcurrentHashMap<String,AudioCacheMap>();}
if (acm!=null) {cacheMaps.put(fileName,acm);}
else 
{cacheMaps.remove(fileName);}
}


public static AudioCacheMap getCacheMap(String fileName) {
if (fileName==null || fileName.length()<=0) {return null;}
if (cacheMaps==null) {return null;}
return cacheMaps.get(fileName);
}


/**
 * apply() writes the flag asynchronously.
 */
private static void markNotFound(Context ctxt, String fileName) {
if (fileName==null || fileName.length()<=0) {return;}
SharedPreferences prefs=ctxt.getSharedPreferences(PREFS_FILE,Context.MODE_PRIVATE);
if (prefs==null) {return;}
SharedPreferences.Editor editor=prefs.edit();
if (editor==null) {return;}
String key=PREF_NOT_FOUND+fileName;
editor.putBoolean(key,true);
editor.apply();
}


static boolean isNotFound(Context ctxt, String fileName) {
if (fileName.length()<=0) {return false;}
SharedPreferences prefs=ctxt.getSharedPreferences(PREFS_FILE,Context.MODE_PRIVATE);
if (prefs==null) {return false;}
String key=PREF_NOT_FOUND+fileName;
return prefs.getBoolean(key,false);
}


/**
 * Keeps the text after the last '/' or, if there is none, after the last '\\'. For example,
 * "/a/b.mp3" gives "b.mp3", and "a/b\\c" gives "b\\c".
 */
static String baseName(String path) {
if(path==null) {return "";}
int i=path.lastIndexOf('/');
if(i<0) {i=path.lastIndexOf('\\');}
if(i>=0) {path=path.substring(i+1);}
return path;
}


private void addPending(String fromURI) {
if (pendingDownloads==null) {pendingDownloads=new ArraySet<String>();}
pendingDownloads.add(fromURI);
}


/**
 * The set is dropped when it empties, so isPending answers false from its null check.
 */
private void removePending(String fromURI) {
if (pendingDownloads!=null) {
pendingDownloads.remove(fromURI);
if(pendingDownloads.isEmpty()==true) {pendingDownloads=null;}
}
}


final boolean isPending(String fromURI) {
if (pendingDownloads==null) {return false;}
if (fromURI==null) {return false;}
return pendingDownloads.contains(fromURI);
}


/**
 * startForeground is called for every download, and the latest notification replaces the earlier
 * one under the same id.
 */
private void startForegroundNotification(Notification notification) {
activeDownloads+=1;
startForeground(R.id.audio_download_notification,notification);
}


/**
 * Clamped at zero, so extra decrements cannot leave a negative count. At zero, changes are saved
 * and stopForeground(true) removes the notification.
 */
private void finishDownload() {
activeDownloads-=1;
if (activeDownloads<=0) {
activeDownloads=0;
saveIfChanged();
stopForeground(true);
}
}


/**
 * Asks AudioCacheUpdater to mark key as downloaded to path inside cacheFile. Nothing is sent if
 * any of the three values is empty.
 */
private void sendSetDownloaded(String cacheFile, String key, String path, Intent launcher) {
if (cacheFile==null || cacheFile.isEmpty()==true) {return;}
if (key==null || key.isEmpty()==true) {return;}
if (path==null || path.isEmpty()==true) {return;}
Intent intent = new Intent("com.music.millindgabasongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
// Copied first, so the three puts below override any same-named extras from the downloader intent.
if (launcher!=null) {intent.putExtras(launcher.getExtras());}
intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,cacheFile);
intent.putExtra(EXTRA_KEY,key);
intent.putExtra(EXTRA_PATH,path);
ContextCompat.startForegroundService(this, intent);
}


/**
 * Every status change stamps lastChangeTime, which is what makes hasChanges, saveIfChanged and
 * ONLY_IF_CHANGED saves see unsaved work.
 */
private AudioCacheController.StatusListener statusCallback=new AudioCacheController.StatusListener(){
@Override
public final void onStatusChanged(String fromURI, CacheItem.CacheState state) {
lastChangeTime=System.currentTimeMillis();
Intent dIntent=new Intent();
dIntent.setAction(ACTION_STATUS_CHANGE);
dIntent.addCategory(Intent.CATEGORY_DEFAULT);
dIntent.putExtra(EXTRA_STATUS,state.name());
dIntent.putExtra(EXTRA_FILE,fromURI);
broadcastManager.sendBroadcast(dIntent);
if (statusListener!=null) {statusListener.onStatusChanged(fromURI,state);}
}
};


/**
 * Folds the current map's items into the map loaded for newFileName. The result becomes the
 * current map, registered under currentFile's name, while newFileName's file is deleted, marked
 * not found and unregistered. Returns false if there is nothing to merge.
 */
private boolean mergeCache(String newFileName) {
if (newFileName==null || newFileName.length()<=0) {return false;}
// A file cannot be merged into itself.
if (newFileName.equals(currentFile)==true) {return false;}
AudioCacheMap acm=getCacheMap(newFileName);
if (acm==null) {return false;}
acm.deleteListener=deleteListener;
acm.statusListener=statusCallback;
if (acm!=cacheMap && cacheMap!=null) {
acm.mergeFrom(cacheMap);
}
cacheMap=acm;
// currentFile does not change; the merged map replaces the registry entry for the current name.
registerMap(currentFile,cacheMap);
// getFileStreamPath resolves the name inside the app's private files directory.
File f=getFileStreamPath(newFileName);
String path=f.getAbsolutePath();
if (f.exists()==true) {
FileDeleteTask dt=new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
// the result of deleting the merged cache file is not used
@Override
public final void onDeleteFinished(boolean result) {
} } ) ;
dt.execute(path);
}
markNotFound(this,newFileName);
if (cacheMaps!=null) {cacheMaps.remove(newFileName);}
return true;

}


}
