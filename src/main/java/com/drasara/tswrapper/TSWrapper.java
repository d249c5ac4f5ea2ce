/*
 * Keeps the app's web assets in its internal files folder in step with a remote JSON manifest, as
 * a Cordova plugin. The JavaScript side sends command names to execute. A check fetches a small
 * timestamp manifest and then the full manifest, compares each listed file with rows in the
 * manifest_entry table, and queues the new or changed ones. A start request then fetches the queue
 * through an AsyncHttpClient that runs on a pausable pool. Each response handler saves its file
 * and calls fileDownloaded or fileFailed, whose counters drive checkDoneDownloading toward retry
 * rounds, a failure report and an optional reload. The bundle keys the user wants are kept as a
 * comma-separated string in shared preferences and decide which manifest bundles are checked.
 */
package com.drasara.tswrapper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bugsnag.android.BeforeNotify;
import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drasara.dansville.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds all state for an update run: the download queue, the counters that
 * checkDownloadProgress reads, and the downloaded manifest. That manifest is reused by later
 * checks instead of being fetched again, so the order check, then start, then completion callbacks
 * matters.
 */
public class TSWrapper extends CordovaPlugin {

    /**
     * This is a list of the functions that are available in this plugin
     */
    private enum Commands {
        /**
         * Each constant name is the exact action string the JavaScript side passes, because
         * execute maps actions with Commands.valueOf; renaming a constant changes the public
         * command name.
         */
        startDownload,
        pauseDownload,
        resumeDownload,
        checkDownloadProgress,
        checkForUpdate,
        setManifestUrl,
        reloadApp,
        downloadBundleRequest,
        deleteBundle,
        getBundlesNeeded,
        getWrapperVersion,
        loadFromDownloadedHome,
        sendBroadcastStr,
        hasInitialContent
    }

    /**
     * An exception that denotes a problem with the manifest
     */
    public class FailedManifestException extends Exception {

    }

    /**
     * An exception that denotes the dowload failed
     */
    public class FailedDownloadException extends Exception {

    }

    /**
     * The name of the wrapper -- used for debugging
     */
    private static final String TAG = "TSWRAPPER";

    /**
     * The number of downloads to have running concurrently
     */
    public static final int NUM_DOWNLOADS = 3;

    /**
     * The max number of times to retry to download if a file fails to download
     */
    public static final int MAX_NUM_RETRIES = 5;

    /**
     * Flag that says whether to load from internal page or not
     */
    public static final String LOAD_FROM_INTERNAL = "LOAD_FROM_INTERNAL";

    /**
     * Name of the shared preferences file
     */
    public static final String TS_PREFS = "TS_PREFS";

    /**
     * Default bundle
     */
    public static final String DEFAULT_BUNDLE = "initial";

    /**
     * Subfolder under getFilesDir where downloaded files are written and from which deleteBundle
     * removes them.
     */
    private static final String WWW_DIR = "www";

    /**
     * Sent to the caller as wrapperVersion by getWrapperVersion.
     */
    public static final int WRAPPER_VERSION = 5;

    /**
     * The application specific context
     */
    public static Context context;

    /**
     * The bundles that get installed/uninstalled
     */
    public String bundlesNeeded;

    /**
     * Keeps track of which bundle was requested
     */
    public String requestedBundle = "";

    /**
     * Set by _getManifestFromDB and closed by closeManifestDB; only manifest_detail reads use it,
     * while other methods open their own local helpers and connections.
     */
    SQLiteDatabase db;

    /**
     * Whether the downloads have started
     */
    private boolean downloadStarted = false;

    /**
     * The URL for the full manifest (tsmanifest.json)
     */
    private String manifestUrl = "";

    /**
     * The URL for the timestamp manifest (tsmanifest-timestamp.json)
     */
    private String manifestTimestampUrl;

    /**
     * The manifest_version number as a string
     */
    private String manifestVersion = "";

    /**
     * The number of files that are queued to download and need to download
     */
    public int numberQueued=0;

    /**
     * The number of files that have downloaded successfully
     */
    public int numberDone=0;

    /**
     * The number of files that have failed to download
     */
    public int numberFailed=0;

    /**
     * The number of times the app has retried a failed download
     */
    public int numberRetries=0;

    /**
     * Stores an array of maps of failed downloads
     */
    public ArrayList<Map<String, String>> failedDownloadErrors = new ArrayList<>();

    /**
     * Whether the application should restart after all downloads complete
     */
    private boolean restartAfterComplete;

    /**
     * The number of bytes downloaded so far in this update
     */
    public long bytesRead=0;

    /**
     * The number of bytes to be downloaded
     */
    public int bytesToRead = 0;

    /**
     * Holds the most up to date manifest that was downloaded from the server
     */
    public JSONObject downloadedManifest = new JSONObject();

    /**
     * Holds the most up to date timestamp manifest that was downloaded from the server
     */
    public JSONObject downloadedManifestTimestamp;

    /**
     * The http client used to download the files
     */
    public AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Keeps track of the running downloads
     */
    public PausableThreadPoolExecutor downloadPool = PausableThreadPoolExecutor.newPausableThreadPool();

    /**
     * The queue of files that need to be downloaded
     */
    public ArrayList<FileToDownload> filesForDownload;

    /**
     * The list of files that need to be retried in the next round
     */
    public ArrayList<FileToDownload> filesToRetry;

    /**
     * Paired with the db field: _getManifestFromDB replaces both, so a second open before
     * closeManifestDB would lose the first reference.
     */
    ManifestDetailDbHelper mDbHelper;

    /**
     * Constructor of the plugin
     */
    public TSWrapper() {
        // Every request made by client runs on downloadPool, and that is what lets pauseDownload
        // and resumeDownload act on downloads already queued in the client.
        super();

        // setup the client
        client.setThreadPool(downloadPool);

        // here so we can initialize only once
        filesForDownload = new ArrayList<>();
        // Both lists are created once and then only cleared by _checkForUpdate and retryDownload,
        // so other code can hold on to the same list objects.
        filesToRetry = new ArrayList<>();

        // by default it doesn't need to restart
        restartAfterComplete = false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The superclass call has to run first, because it sets the cordova field that getActivity
        // is read from on the next line.
        super.initialize(cordova, webView);

        // saves the application context
        this.setContext(cordova.getActivity().getApplicationContext());
    }

    /**
     * Sets the context
     */
    public void setContext(Context context) {
        // Stored in a static field so the static isInInternalDir can reach it.
        // getApplicationContext is applied again, so the field never holds an Activity even when a
        // caller passes one.
        TSWrapper.context = context.getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean status = true;

        // valueOf throws IllegalArgumentException for an action with no matching constant. Every
        // constant has a case below, so the default branch is not reached by any name valueOf
        // accepts.
        Commands theCommand = Commands.valueOf(action);

        switch (theCommand) {
            case startDownload:
                // The first argument of startDownload is a boolean; completedUpdate reads it once
                // all files are finished to decide whether to reload from the downloaded home.
                restartAfterComplete = args.getBoolean(0);
                startDownload(callbackContext);
                break;
            case pauseDownload:
                pauseDownload(callbackContext);
                break;
            case resumeDownload:
                resumeDownload(callbackContext);
                break;
            case checkDownloadProgress:
                checkDownloadProgress(callbackContext);
                break;
            case checkForUpdate:
                // The boolean argument is forceCheckFullManifest; when it is true the timestamp
                // manifest is skipped.
                checkForUpdate(args.getBoolean(0), callbackContext);
                break;
            case setManifestUrl:
                // sets the manifest url to be dowloaded
                setManifestUrl(args.getString(0), callbackContext);
                break;
            case reloadApp:
                reloadApp(callbackContext);
                break;
            case loadFromDownloadedHome:
                loadFromDownloadedHome(callbackContext);
                break;
            case downloadBundleRequest:
                downloadBundleRequest(args.getString(0), callbackContext);
                break;
            case deleteBundle:
                deleteBundle(args.getString(0), callbackContext);
                break;
            case getBundlesNeeded:
                getBundlesNeeded(callbackContext);
                break;
            case getWrapperVersion:
                getWrapperVersion(callbackContext);
                break;
            case hasInitialContent:
                hasInitialContent(callbackContext);
                break;
            case sendBroadcastStr:
                sendBroadcastStr(args.getString(0), callbackContext);
                break;
            default:
                status = false;
                break;
        }

        // True for every command handled here. Results always go back through callbackContext, and
        // for checkForUpdate that reply arrives later from a worker thread.
        return status;
    }

    /**
     * Adds a bundle to the list of needed bundles and marks it as requested.
     *
     * @param bundleStr - the bundle key specified inside the manifest
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void downloadBundleRequest(String bundleStr, CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("downloadBundleRequest");
        // A null or empty key is refused with an error and leaves preferences and requestedBundle
        // untouched.
        if (bundleStr != null && bundleStr.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(TS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            //initial,bundleStr
            String bundleString = settings.getString("bundlesNeeded","");

            //we have to check if it's already there and create one array
            if (bundleString.length() > 0) {
                // Duplicate check on the stored list. With "initial,maps" stored, requesting
                // "maps" returns an error and changes nothing; requesting "tours" stores
                // "initial,maps,tours".
                String[] bundleKeys = bundleString.split(",");
                for (int i = 0; i < bundleKeys.length; i++) {
                    if(bundleKeys[i].equals(bundleStr)){
                        callbackContext.error("duplicate bundle key found");
                        return;
                    }
                }
                //if we make it here we can add it
                editor.putString("bundlesNeeded", bundleString + "," + bundleStr);
            } else {
                editor.putString("bundlesNeeded", bundleStr);
            }
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a _checkForUpdate that follows right away sees the new list.
            editor.apply();

            //assign a global variable so we can request it for download immediately
            this.requestedBundle = bundleStr;

            JSONObject retObj = new JSONObject();
            try {
                retObj.put("success", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Successful replies are JSON text, not objects, so the JavaScript side has to parse
            // them; the same holds for every command here.
            callbackContext.success(retObj.toString());

        } else {
            callbackContext.error("Expected a bundle_key.");
        }
    }

    /**
     * Function that is called to get the wrapper version.
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void getWrapperVersion(CallbackContext callbackContext) {
        Log.d(TAG, "getWrapperVersion");

        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", 1);
            retObj.put("wrapperVersion", WRAPPER_VERSION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(retObj.toString());
    }

    /**
     * Always answers hasInitialContent 0, whatever is on disk.
     */
    public void hasInitialContent(CallbackContext callbackContext) {
        Log.d(TAG, "hasInitialContent");

        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", 1);
            retObj.put("hasInitialContent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(retObj.toString());
    }

    /**
     * Attempts to retrieve all of the bundles that we need
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void getBundlesNeeded(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("getBundlesNeeded");
        SharedPreferences settings = context.getSharedPreferences(TS_PREFS, Context.MODE_PRIVATE);
        settings.edit();

        //initial,bundleStr
        String bundleString = settings.getString("bundlesNeeded", "");
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", 1);
            // Returns the raw comma-separated string, for example "initial,maps", or an empty
            // string when no bundle has ever been stored.
            retObj.put("bundlesNeeded", bundleString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //return our results
        callbackContext.success(retObj.toString());

    }

    /**
     * Relaunches from the internal web assets
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void reloadApp(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("reloadApp");
        // Posts the load to the UI thread and answers before the load runs, so a success reply
        // does not mean the page has already switched.
        cordovaLoadFromHomeDir();

        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(retObj.toString());

    }

    /**
     * Relaunches from the internal web assets
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void loadFromDownloadedHome(CallbackContext callbackContext) {
        Log.d(TAG, "loadFromDownloadedHome");
        // Same path as reloadApp, apart from logging through Log instead of a breadcrumb.
        cordovaLoadFromHomeDir();

        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(retObj.toString());
    }

    /**
     * Sets the manifest url to be downloaded
     *
     * @param url - the url of the manifest to be downloaded
     */
    public void _setManifestUrl(String url) {
        manifestUrl = url;
        // The timestamp URL comes from swapping the file name, so "app/tsmanifest.json" becomes
        // "app/tsmanifest-timestamp.json". A URL without that name leaves both URLs the same.
        manifestTimestampUrl = url.replace("tsmanifest.json","tsmanifest-timestamp.json");
    }

    /**
     * Sets the manifest version for our app
     *
     * @param vers - the version
     */
    public void _setManifestVersion(String vers) {
        // Kept as a string, but modifyEntry parses it with Integer.parseInt, so it has to hold a
        // number before any entry is created; _checkForUpdate sets it before it touches entries.
        manifestVersion = vers;
    }

    /**
     * Sets the manifest url
     *
     * @param url - the url of the manifest
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void setManifestUrl(String url, CallbackContext callbackContext) {
        // Null or empty URLs are refused. Until a URL has been set, manifestUrl stays "" and the
        // getters fail on building the URL.
        if (url != null && url.length() > 0) {
            _setManifestUrl(url);

            JSONObject retObj = new JSONObject();
            try {
                retObj.put("success", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(retObj.toString());

        } else {
            callbackContext.error("Expected a url.");
        }
    }

    /**
     * Handles when a file fails to download
     *
     * @param toDownload - the fileToDownload object
     *
     * @param fileName - the name of the file
     *
     * @param e - the exception
     */
    public void fileFailed(FileToDownload toDownload, String fileName, Throwable e) {
        // Called from the response handler on HTTP or write failure, and from downloadEntry when
        // the path is refused or the file cannot be created. Either way the file goes to the next
        // retry round.
        numberFailed+=1;

        //add the name to our failed list
        filesToRetry.add(toDownload);

        Map<String, String> failedDownloadMap = new HashMap<String, String>();
        failedDownloadMap.put("filename", fileName);
        // toString holds the exception class and message but no stack trace, so the breadcrumb and
        // the later report carry only that text.
        failedDownloadMap.put("error", e.toString());

        // add a breadcrumb to bugsnag (makes sure not to send actual exception to bugsnag)
        Bugsnag.leaveBreadcrumb("Failed Download", BreadcrumbType.STATE, failedDownloadMap);

        // save the errors for later
        failedDownloadErrors.add(failedDownloadMap);

        // The failure is recorded before the completion check, so the last outstanding file can
        // trigger a retry round that already includes it.
        checkDoneDownloading();
    }

    /**
     * Handles when a file succesfully downloads
     *
     * @param completedFile - the fileToDownload object
     */
    public int fileDownloaded(FileToDownload completedFile) {
        int updateResult = 0;
        try {
            // The md5 and last_updated for a file are written only here, after the file was saved.
            // A file that never completes keeps a null last_updated in its row, so the next check
            // queues it again.
            updateResult = updateEntry(completedFile.entry);
            numberDone+=1;

            // The completion check reads only counters, so it runs before the file is removed from
            // filesForDownload.
            checkDoneDownloading();

            // remove the file from the ones queued to download
            filesForDownload.remove(completedFile);

        } catch (JSONException e) {
            Log.e(TAG, "update exception", e);
        }
        // Number of rows matched by name in updateEntry; 0 means no manifest_entry row had that
        // name.
        return updateResult;
    }

    /**
     * Loads the app using the internal files
     */
    private void cordovaLoadFromHomeDir() {
        Bugsnag.leaveBreadcrumb("cordovaLoadFromHomeDir");
        Log.d(TAG, "loading INTERNAL");

        // WebView loads have to run on the UI thread, and this can be reached from an HTTP
        // callback through completedUpdate.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) cordova.getActivity()).loadInternal();
            }
        });
    }

    /**
     * Reports the files that failed to download to Bugsnag
     */
    public void sendFailedDownloadReport() {
        Bugsnag.leaveBreadcrumb("sendFailedDownloadReport");
        Log.e(TAG, "sendFailedDownloadReport");

        // add files that failed to download to the exception
        Bugsnag.beforeNotify(new BeforeNotify() {
            @Override
            public boolean run(com.bugsnag.android.Error error) {

                // add each failed download to the exception
                if (error.getException() instanceof FailedDownloadException) {
                    for (Map<String, String> failedDownload : failedDownloadErrors) {
                        error.addToTab("Failed Downloads", failedDownload.get("filename"), failedDownload);
                    }

                    // clear the list of failed downloads for the next exception
                    failedDownloadErrors.clear();
                }

                // add the context of the exception (the package name)
                error.setContext(context.getPackageName());

                // Returning true lets Bugsnag send the report.
                return true;
            }
        });

        // The exception carries no message; the failed file names and errors arrive only through
        // the hook above.
        Bugsnag.notify(new FailedDownloadException());
    }

    /**
     * Handles once all of the apps files have finished downloading
     */
    public void completedUpdate() {
        // Reached once per update run: either every file succeeded, or the retry limit was hit
        // with some files still failing.
        Bugsnag.leaveBreadcrumb("completedUpdate");

        // if there were failed downloads, report them to bugsnag
        if (numberFailed > 0) {

            // reset so it can properly check for failures on the rerun
            numberFailed = 0;

            // send report of failed downloads to bugsnag
            sendFailedDownloadReport();
        }

        // load home if we want it to
        if (restartAfterComplete) {
            // This also runs after giving up on failed files, so the app can load with some files
            // missing or stale.
            cordovaLoadFromHomeDir();
        }
    }

    /**
     * Checks to see what downloads are done
     */
    public void checkDoneDownloading() {
        // check to see if each of the files have finished yet
        if (numberDone+numberFailed>=numberQueued) {

            // if we have failed files
            if(numberFailed > 0){
                // A round is over when done plus failed reaches numberQueued. With 10 queued, 8
                // done and 2 failed, retryDownload fetches the 2 again. numberDone is not reset,
                // so if both then succeed, 10 done reaches 10 and completedUpdate runs. If one
                // keeps failing, each round ends at 9 done plus 1 failed, until numberRetries
                // reaches MAX_NUM_RETRIES.
                if(numberRetries < MAX_NUM_RETRIES){
                    // there are some failed files, lets retry the download
                    retryDownload();
                }
                else {
                    // tried a number of times, give up
                    Bugsnag.leaveBreadcrumb("Hit max number of retries; continuing with failed downloads");
                    Log.d(TAG, "Hit max number of retries; continuing with failed downloads");
                    // Failures are not cleared on this path, so completedUpdate sees numberFailed
                    // above zero and sends the failure report.
                    completedUpdate();
                }
            }
            else{
                // done with download, nothing failed
                completedUpdate();
            }
        }
    }

    /**
     * Gets the path that files are saved at internally on the device
     */
    public static String getInternalPath() {
        // Gives "/www/" on Android; callers join it to the getFilesDir path, whose string form has
        // no trailing separator.
        return File.separator + WWW_DIR + File.separator;
    }

    /**
     * Kicks off the download for a single file
     *
     * @param toDownload - the fileToDownload object that we're downloading
     */
    public void downloadEntry(FileToDownload toDownload) throws JSONException {
        // url of the file to download
        String url = downloadedManifest.getString("base_url") + toDownload.entry.getString("name");

        // The manifest name is appended as it is, both to base_url and to the local folder.
        // "img/a.png" saves to filesDir/www/img/a.png and is fetched from base_url + "img/a.png",
        // so base_url has to end with a slash.
        String fullPath = context.getFilesDir() + getInternalPath() + toDownload.entry.getString("name");
        File file = new File(fullPath);

        // the file has to stay inside the internal www folder
        if (!isInInternalDir(file)) {
            // A name that resolves outside www, such as one starting with "../", is counted as a
            // failure, so it goes through the same retry rounds and then the failure report.
            Log.e(TAG, "File path outside of internal folder: " + toDownload.entry.getString("name"));
            fileFailed(toDownload, toDownload.entry.getString("name"), new IOException("File path outside of internal folder"));
            return;
        }

        // if the file doesn't exist yet, lets create the folders/file for it
        if (!file.exists()) {
            // Parent folders and an empty file are created before the request, so the file exists
            // on disk while its download is still in flight.
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "exception", e);
                fileFailed(toDownload, toDownload.entry.getString("name"), e);
                return;
            }
        }

        // where we want to save the file at (full path)
        String path = file.getPath();

        // downloads the url to the save path
        client.get(url, new TSAsyncHttpResponseHandler(this, path, toDownload));
    }

    /**
     * Checks whether a file lies inside the internal www folder
     *
     * @param file - the file to check
     *
     * @return boolean indicating whether the file is inside the internal folder
     */
    private static boolean isInInternalDir(File file) {
        try {
            // The base gets a trailing separator before the prefix test, so a sibling folder like
            // "www2" does not match "www". Canonical paths resolve ".." and symbolic links first,
            // and an IOException counts as outside.
            String base = new File(context.getFilesDir() + getInternalPath()).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
            return false;
        }
    }

    /**
     * Starts the download
     */
    public void _startDownload() throws MalformedURLException, JSONException {
        Log.d(TAG, "_startDownload");

        // Byte progress starts again at each start, while bytesToRead keeps the total set by the
        // last _checkForUpdate.
        bytesRead = 0;

        // toggle it started
        downloadStarted = true;

        // go through the files that need to be downloaded in this update
        for(FileToDownload toDownload : filesForDownload) {
            // downloadEntry only queues asynchronous requests, so this loop returns before any
            // file arrives. A JSONException on one entry stops the loop, and later entries are not
            // requested.
            downloadEntry(toDownload);
        }
    }

    /**
     * Starts the download
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void startDownload(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("startDownload");
        // Stays 0 if the loop throws, but the reply still goes through success, so callers have to
        // read the success field rather than rely on the callback type.
        int success = 0;

        try {
            _startDownload();

            success = 1;
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "exception", e);
        }

        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", success);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(retObj.toString());
    }

    /**
     * Retries to download anything that failed to download
     */
    public void retryDownload() {
        // keep track of how many times we retry
        numberRetries++;

        // The message uses numberFailed before the reset below, so it shows how many files this
        // round fetches again.
        Bugsnag.leaveBreadcrumb("retryDownload: attempt " + numberRetries + ", downloading " + numberFailed + " failed files");
        Log.d(TAG, "retryDownload: attempt " + numberRetries + ", downloading " + numberFailed + " failed files");
        // Reset so the next round counts only its own failures. numberDone and numberQueued are
        // kept, so done plus failed is still compared with the original total.
        numberFailed = 0;  // reset to zero

        // clearing the error list so we can report again
        failedDownloadErrors.clear();

        // create a copy of the files to retry and then reset the list
        ArrayList<FileToDownload> copyToRetry = new ArrayList<>(filesToRetry);
        // The copy is needed because downloadEntry can call fileFailed at once, and fileFailed
        // adds to filesToRetry; looping over the live list while it grows would throw
        // ConcurrentModificationException.
        filesToRetry.clear();

        try {
            _retryDownload(copyToRetry);
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Handles downloading files that have failed
     *
     * @param filesToRetry - the files that we're downloading again
     */
    public void _retryDownload(ArrayList<FileToDownload> filesToRetry) throws JSONException {
        Log.d(TAG, "_retryDownload");

        // go through the items in the filesToRetry and download those only
        for(FileToDownload toDownload : filesToRetry) {
            // Uses the same downloadEntry as the first round, so each retried file is written
            // over, from an empty or partial state.
            downloadEntry(toDownload);
        }
    }

    /**
     * Pauses the download
     */
    public void _pauseDownload(){
        Log.e(TAG,"...pausing...");
        // Only the pool is paused; counters, queues and downloadStarted stay as they are.
        downloadPool.pause();
    }

    /**
     * Resumes the download
     */
    public void _resumeDownload(){
        Log.d(TAG, "...resuming...");
        downloadPool.resume();
    }

    /**
     * Pauses the download
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void pauseDownload(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("pauseDownload");
        // Before the first start, pause and resume do nothing but still answer success.
        if(downloadStarted){
            _pauseDownload();
        }

        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(retObj.toString());
    }

    /**
     * Resumes the download
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void resumeDownload(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("resumeDownload");
        if(downloadStarted){
            _resumeDownload();
        }

        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(retObj.toString());
    }

    /**
     * Returns how many files have downloaded / number of files left to download / etc
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void checkDownloadProgress(CallbackContext callbackContext) {
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", 1);
            // bytesRead adds progress deltas from every handler, including retried files, so it
            // can pass bytesToRead after failures.
            retObj.put("bytesRead", bytesRead);
            retObj.put("bytesToRead", bytesToRead);
            retObj.put("numberFinished", numberDone);
            // numberUnfinished holds the full count queued, not the count left: with 10 queued and
            // 4 done the reply has numberFinished 4 and numberUnfinished 10.
            retObj.put("numberUnfinished", numberQueued);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(retObj.toString());
    }

    /**
     * Checks to see if file download is needed
     *
     * @param serverEntryData - the JSONObject of the file from the manifest
     * @param cursor - the rows of the manifest_entry table
     *
     * @return boolean indicating whether a file needed to be downloaded
     */
    public boolean checkFileDownloadNeeded(JSONObject serverEntryData, Cursor cursor) throws JSONException {
        // Stays empty when no row matches, and FileToDownload then gets an empty ContentValues.
        ContentValues dbData = new ContentValues();

        boolean dbEntryExist = false;
        boolean downloadNeeded = true;

        // lets make sure we don't use any left over db entry junk
        cursor.moveToPosition(-1);

        // files that belong only to the requested bundle are not compared against the db
        boolean shouldCheck = true;

        // Skips the database comparison only for files whose bundle_keys is exactly the requested
        // key. With requestedBundle "maps", an entry with bundle_keys "maps" is inserted again and
        // queued, while "initial,maps" is compared as usual.
        if (!this.requestedBundle.isEmpty()) {
            String[] bundleList = serverEntryData.getString("bundle_keys").split(",");
            if (bundleList.length == 1 && bundleList[0].equals(this.requestedBundle)) {
                shouldCheck = false;
            }
        }

        // does the file exists in the manifest in the db?
        while (shouldCheck && downloadNeeded && cursor.moveToNext()) {

            // Scans rows one by one until the first name match, so one check costs up to rows
            // times files. The row is copied into a fresh ContentValues each time so no values
            // carry over.
            dbEntryExist = false; // store a boolean indicating whether the file was in the manifest in the db

            dbData = new ContentValues(); // rest to empty values
            DatabaseUtils.cursorRowToContentValues(cursor,dbData);

            // file exists in db, doesn't need to be added
            if (dbData.getAsString("name").equals(serverEntryData.getString("name"))) {

                dbEntryExist = true;

                // file was not previously downloaded (file wasn't there or something else). download it

                Integer dbLastUpdated = dbData.getAsInteger("last_updated");

                // A null last_updated marks a row made by createEntry whose download was never
                // confirmed by fileDownloaded.
                if (dbLastUpdated == null) {
                    downloadNeeded = true;
                } else if (serverEntryData.getInt("last_updated") <= dbData.getAsInteger("last_updated")) {
                    downloadNeeded = false; // last_updated has not changed
                } else if (serverEntryData.getString("md5").equals(dbData.getAsString("md5"))) {
                    downloadNeeded = false; // md5 has not changed
                } else {
                    downloadNeeded = true;  // download needed
                }

                break;
            }
        }

        // A new file gets a row holding only name, size and bundle_keys. downloadNeeded stays true
        // for it, so it is queued on the next lines as well.
        if (!dbEntryExist) {
            // if it isn't in the manifest, insert an entry in manifest_entry
            createEntry(serverEntryData);
        }


        // Each queued file adds its manifest size to bytesToRead and one to numberQueued;
        // checkDownloadProgress and checkDoneDownloading read both.
        if (downloadNeeded) {
            // add to filesToDownload so it will get downloaded
            FileToDownload download = new FileToDownload(serverEntryData, dbData, dbEntryExist);

            // add file to download
            filesForDownload.add(download);

            // add to the number we know we are now waiting to download
            bytesToRead += serverEntryData.getInt("size");
            numberQueued+=1;
        }


        return downloadNeeded;
    }

    /**
     * Checks to see if we need to update
     *
     * @param forceCheckFullManifest - boolean indicating whether to force checking the full manifest
     *
     * @return boolean indicating whether an update needs to take place
     */
    public boolean _checkForUpdate(boolean forceCheckFullManifest) throws JSONException, FailedManifestException {
        // Runs on a Cordova worker thread, through checkForUpdate, and makes blocking network and
        // database calls.
        Log.d(TAG, "_checkForUpdate");

        boolean needsUpdate = false;

        // the localStorage of the whole app
        SharedPreferences prefs = context.getSharedPreferences(TS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();

        // the manifest that is in the database
        JSONObject savedManifest = getManifestFromDB();

        // reset the number to download and the files queued by an earlier check
        bytesToRead = 0;
        // Counters and queues are reset here rather than in startDownload, so a check always
        // builds a new queue and a start sends whatever the last check queued.
        numberQueued = 0;
        numberDone = 0;
        numberRetries = 0;
        filesForDownload.clear();
        filesToRetry.clear();

        // Forcing skips the timestamp fetch and goes straight to the full manifest comparison.
        if (forceCheckFullManifest) {
            // we know we need an update
            Log.d(TAG, "check of full manifest forced");
        } else {
            try {
                // download just the timestamp manifest
                downloadedManifestTimestamp = getManifestTimestamp();
            } catch (MalformedURLException e) {
                Log.d(TAG, "MalformedURLException");
                return false;
            }

            // Stays 0 when nothing is stored, so any positive timestamp on the server means an
            // update.
            int lastUpdated = 0;

            // make sure the saved manifest has the last_updated before grabbing it
            if (savedManifest.has("last_updated")) {
                lastUpdated = savedManifest.getInt("last_updated");
            }

            // getInt throws JSONException when the timestamp manifest has no last_updated;
            // checkForUpdate catches it and replies without needsUpdate.
            Log.d(TAG, "downloadedManifestTimestamp.last_updated: " + downloadedManifestTimestamp.getInt("last_updated"));
            Log.d(TAG, "savedManifest.last_updated: " + lastUpdated);

            // check if need to do a more thorough update
            if (downloadedManifestTimestamp.getInt("last_updated") > lastUpdated) {
                Log.d(TAG, "manifestTimestamp says we need an update");
            } else {
                Log.d(TAG, "manifestTimestamp says we don't need an update");
                // we know we don't need an update
                return false;
            }
        }


        // if we're still checking -- we know we probably need an update

        try {
            // check if the manifest has already downloaded, if not download it
            if (downloadedManifest.length() == 0) {
                // The full manifest is fetched only while downloadedManifest is empty. Once it is
                // loaded, later checks in the same plugin instance reuse it instead of fetching
                // again.
                Log.d(TAG, "Downloading full manifest...");
                downloadedManifest = getManifest();
            } else {
                Log.d(TAG, "Manifest already downloaded; using existing downloadedManifest");
            }
        }
        catch (MalformedURLException e) {
            Log.d(TAG, "MalformedURLException");
            return false;
        }

        // get the latest manifest version
        String manifestVersion = downloadedManifest.getString("manifest_version");

        // if we're moving to version 4, clear the db
        if (savedManifest.has("manifest_version") &&
            Integer.parseInt(savedManifest.getString("manifest_version")) < 4 &&
            Integer.parseInt(manifestVersion) >= 4) {

            // Runs when the stored version is below 4 and the new one is 4 or more, for example
            // "3" to "4". Both tables are cleared and bundlesNeeded is reset to "initial". With no
            // stored manifest nothing is cleared, and non-numeric versions throw
            // NumberFormatException.
            Log.d(TAG, "Migrating to manifest version 4, clearing database");

            // clear the DB of old static files
            clearDB();

            // set the default bundle to the initial bundle
            prefEditor.putString("bundlesNeeded", "initial");
            prefEditor.apply();
        }

        // Has to come before any createEntry or updateEntry, because modifyEntry parses
        // manifestVersion.
        this._setManifestVersion(manifestVersion);

        boolean downloadBundleUpdates = false;
        // Bundles are used only from manifest version 2 on and only if "bundles" is non-empty. A
        // missing "bundles" key throws JSONException out of this method.
        if (Integer.parseInt(manifestVersion) >= 2) {
            // check to see if we have bundles in the manifest
            if (downloadedManifest.getJSONArray("bundles").length() > 0) {
                downloadBundleUpdates = true;
            }
        }

        Log.d(TAG, "Bundle downloads enabled? " + downloadBundleUpdates);

        // These locals hide the db and mDbHelper fields; closing them below leaves the field
        // connection alone.
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // One cursor over all rows serves every file, and checkFileDownloadNeeded rewinds it
        // before each scan.
        Cursor allRows = db.query(
            "manifest_entry",
            new String[] {
                "_id",
                "name",
                "bundle_keys",
                "last_updated_ISO",
                "last_updated",
                "md5",
                "size",
            }, "", new String[]{}, null, null, null
        );
        // only if bundles are enabled
        if (downloadBundleUpdates) {
            // we need to get the JSONArray bundlesNeeded 'bundle_keys'
            // compare that to the saved db json
            String bundleStr = prefs.getString("bundlesNeeded", "");
            // An empty stored list falls back to "initial" and is saved, so the next check reads
            // the same value.
            if (bundleStr.length() == 0) {
                bundleStr = DEFAULT_BUNDLE;
                prefEditor.putString("bundlesNeeded", DEFAULT_BUNDLE);
                prefEditor.apply();
            }

            String[] bundlesNeededArr = bundleStr.split(",");
            if (!this.requestedBundle.isEmpty()){
                    // A requested bundle replaces the stored list for this check. With
                    // "initial,maps,tours" stored and "tours" requested, only initial and tours
                    // are checked.
                    bundlesNeededArr = new String[] {DEFAULT_BUNDLE, this.requestedBundle};
            }
            Log.d(TAG, "bundlesNeeded: " + bundleStr);
            Log.d(TAG, "bundlesNeededArr: " + Arrays.toString(bundlesNeededArr));

            JSONArray bundlesManifest = new JSONArray();
            try {
                bundlesManifest = downloadedManifest.getJSONArray("bundles");
            } catch(JSONException e) {
                Log.e(TAG, "bundles manifest exception: " + e.toString());
            }

            JSONObject bundleData = null;

            // loop through the bundles in the manifest
            for (int i = 0; i < bundlesManifest.length(); i++) {

                // bundle data
                bundleData = bundlesManifest.getJSONObject(i);

                // bundle key
                String bundleKey = bundleData.getString("key");

                // loop over the bundles we need
                for (int k = 0; k < bundlesNeededArr.length; k++) {
                    // if this is the key we are looking for
                    if (bundleKey.equals(bundlesNeededArr[k])) {

                        // get json list of files for download
                        JSONArray files = bundleData.getJSONArray("files");

                        Log.d(TAG, "Bundle " + bundleKey + " needed (" + files.length() + " files)");

                        for (int f = 0; f < files.length(); f++) {
                            // The loop goes on after the first file that needs downloading, so
                            // every file still gets its row and its place in the queue.
                            if (checkFileDownloadNeeded(files.getJSONObject(f), allRows)) {
                                needsUpdate = true;
                            }
                        }

                        // requestedBundle is cleared after this loop only in the bundle branch; in
                        // the file-list branch it stays set.
                        Log.d(TAG, "Done checking bundle " + bundleKey);
                    }
                }
            }

            // set the requested bundle back to nothing after we've checked it
            this.requestedBundle="";
        }
        // if not using bundles
        else {
            // check if each file is new, or needs to be downloaded again
            JSONArray filesForDownload = new JSONArray();
            try {
                filesForDownload = downloadedManifest.getJSONArray("files");
            } catch(JSONException e) {
                Log.e(TAG, "manifest exception: " + e.toString());
                Log.d(TAG, downloadedManifest.toString());
                // Returns before the cursor and database are closed and before the manifest header
                // is saved.
                return false;
            }

            for (int f = 0; f < filesForDownload.length(); f++) {
                if (checkFileDownloadNeeded(filesForDownload.getJSONObject(f), allRows)) {
                    needsUpdate = true;
                }
            }
        }

        // Both are closed before updateManifestDB, which opens its own connections.
        allRows.close();
        db.close();
        mDbHelper.close();
        // The new last_updated is saved now, before any file is fetched, so a later timestamp
        // check compares against it.
        updateManifestDB();

        // return whether it's okay to go and load internal, or actually download the file
        return needsUpdate;
    }

    /**
     * Updates the manifest_details table in the database
     */
    public void updateManifestDB() {
        Log.d(TAG, "update manifest in the db");
        // This cursor comes from _getManifestFromDB, which opens the field connection; a second,
        // local connection does the write, and closeManifestDB closes the first at the end.
        Cursor cursor = _getManifestFromDB();
        ContentValues values = new ContentValues();

        try {
            values.put("base_url", downloadedManifest.getString("base_url"));
            values.put("manifest_version", downloadedManifest.getString("manifest_version"));
            // If a key is missing, the values keep only the keys added before the exception.
            values.put("last_updated", downloadedManifest.getInt("last_updated"));
            values.put("last_updated_ISO", downloadedManifest.getString("last_updated_ISO"));

        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        ManifestDetailDbHelper mDbHelper = new ManifestDetailDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // it exists, update
        if (cursor.moveToFirst()) {
            // Only one row is kept: the first row is updated by its _id, and a row is inserted
            // only when the table is empty.
            db.update("manifest_detail", values, "_id = ?", new String[] { cursor.getString(0) });
        }
        // insert new
        else {
            db.insert("manifest_detail", ManifestDetailContract.ManifestDetail.COLUMN_NAME_NULLABLE, values);
        }
        cursor.close();
        db.close();
        mDbHelper.close();

        // close the connection immediately since this function is called pretty frequently without closing it
        closeManifestDB();
    }

    /**
     * Gets the manifest entry based on a name
     *
     * @return map with the name and last_updated of the entry
     */
    public Map getEntryByName(String name) {
        // The name has to exist in manifest_entry; with no match the cursor is not on a row and
        // getString throws.
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        Cursor cursor = db.query(
                "manifest_entry",
                new String[] {
                        "_id",
                        "name",
                        "size",
                        "last_updated_ISO",
                        "last_updated"
                }, "name = ?", new String[] {
                        name
                }, null, null, null
        );

        // Should only ever move to the first
        cursor.moveToNext();

        // store the entry
        Map entryMap = new HashMap();
        entryMap.put("name", cursor.getString(1));
        // last_updated is read as a string, even though modifyEntry stores it as an integer.
        entryMap.put("last_updated", cursor.getString(4));

        // clean up
        cursor.close();
        db.close();
        mDbHelper.close();

        return entryMap;
    }

    /**
     * Gets the manifest entry based on an ID
     *
     * @return map with the name and last_updated of the entry
     */
    public Map getEntryByID(long id) {
        // The id has to exist; with no match the cursor is not on a row and getString throws.
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        Cursor cursor = db.query(
                "manifest_entry",
                new String[] {
                        "_id",
                        "name",
                        "size",
                        "last_updated_ISO",
                        "last_updated"
                }, "_id = ?", new String[] {
                        String.valueOf(id)
                }, null, null, null
        );

        // Should only ever move to the first
        cursor.moveToNext();

        // store the entry
        Map entryMap = new HashMap();
        entryMap.put("name", cursor.getString(1));  // file name
        entryMap.put("last_updated", cursor.getString(4));  // last updated date

        // clean up
        cursor.close();
        db.close();
        mDbHelper.close();

        return entryMap;
    }

    /**
     * Creates an entry in the manifest entry table in the db
     *
     * @param data - the json data to create an entry for
     */
    public long createEntry(JSONObject data) {
        // Insert-only values: name, size and bundle_keys, with no md5 or last_updated, so the row
        // stays "not yet downloaded" until updateEntry runs.
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = modifyEntry(data, false);
        long newRowId = db.insert("manifest_entry", ManifestEntryContract.ManifestEntry.COLUMN_NAME_NULLABLE, values);

        // clean up
        db.close();
        mDbHelper.close();

        // The new row id, or -1 when SQLite rejects the insert.
        return newRowId;
    }

    //This is when you want to clear all of the data from the static database
    //ie everything was just a bundled line and now we are migrating over
    public void clearDB(){
        // Empties both manifest tables but leaves files on disk. An error on the first table is
        // logged and the second is still cleared.
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            db.delete("manifest_entry", null, null);
        }
        catch(SQLiteException e){
            Log.d(TAG, "unable to delete manifest entries");
            Log.e(TAG, e.toString());
        }

        // clean up
        db.close();
        mDbHelper.close();

        ManifestDetailDbHelper detailDbHelper = new ManifestDetailDbHelper(context);

        SQLiteDatabase detailDb = detailDbHelper.getWritableDatabase();

        try {
            detailDb.delete("manifest_detail", null, null);
        }
        catch(SQLiteException e){
            Log.d(TAG, "unable to delete manifest detail");
            Log.e(TAG, e.toString());
        }

        // clean up
        detailDb.close();
        detailDbHelper.close();
    }

    /**
     * Clears the app of its downloaded bundles when requested
     *
     * @param bundle - the key of the bundle
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void deleteBundle(String bundle, CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("deleteBundle");

        SharedPreferences prefs = context.getSharedPreferences(TS_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = prefs.edit();

        // The list is rebuilt without the key, and a comma goes after each kept key.
        // "initial,maps,tours" minus "maps" gives "initial,tours,"; later splits drop the empty
        // trailing item.
        String bundleStr = prefs.getString("bundlesNeeded", "");
        String[] bundles = bundleStr.split(",");
        String newBundleStr = "";
        for(int i =0;i<bundles.length;i++){
            if(!bundles[i].equals(bundle)){
                newBundleStr += bundles[i] + ",";
            }
        }

        // strip a leading comma
        if(newBundleStr.length() >= 1 && newBundleStr.substring(0, 1).equals(",")) {
            // Only a leading comma is removed, which happens when the stored string began with an
            // empty item.
            newBundleStr = newBundleStr.substring(1);
        }

        Log.d(TAG, "NEW bundlesNeeded value " + newBundleStr);

        prefEditor.putString("bundlesNeeded", newBundleStr);
        prefEditor.apply();

        //the bundles needed is set now we
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // LIKE with "%key%" also matches keys that contain it as part of a longer key, and "%" or
        // "_" inside a key act as wildcards; the exact comparison below decides what is deleted.
        Cursor deleteCursor =db.query(
                "manifest_entry",
                new String[] {
                        "name",
                        "bundle_keys"
                },
                "bundle_keys like ?", new String[] {
                        "%"+bundle+"%"
                }, null, null, null
        );

        while (deleteCursor.moveToNext()) {

            //detecting if it should really be deleted
            Boolean shouldDelete = false;
            // The flag turns true when the entry shares a key with a bundle still kept, and the
            // entry is deleted only when it stays false. Deleting "maps" with "initial,tours" kept
            // leaves an entry tagged "initial,maps" in place and removes one tagged only "maps".
            String[] newBundleKeys = newBundleStr.split(",");
            String[] currentBundleKeys = deleteCursor.getString(1).split(",");
            for(int i =0;i<newBundleKeys.length;i++){
                for(int y =0; y<currentBundleKeys.length;y++){
                    if(newBundleKeys[i].equals(currentBundleKeys[y])){
                        shouldDelete = true;
                    }
                }
            }
            if(!shouldDelete){
                Log.d(TAG, "Deleting" + deleteCursor.getString(0));
                // delete this entry from the database
                File file = new File(context.getFilesDir() + getInternalPath() + deleteCursor.getString(0));

                try {
                    // The file is removed only inside www, and the result of delete is not
                    // checked; the row goes either way.
                    if (isInInternalDir(file)) {
                        file.delete();
                    } else {
                        Log.e(TAG, "File path outside of internal folder: " + deleteCursor.getString(0));
                    }

                    //Log the entry before it gets deleted
                    Cursor c =db.query(
                            "manifest_entry",
                            new String[] {
                                    "name",
                                    "bundle_keys",
                                    "last_updated",
                                    "md5"
                            },
                            "name = ?", new String[] {
                                    deleteCursor.getString(0)
                            }, null, null, null
                    );
                    while(c.moveToNext()){
                        Log.d(TAG,
                                "\nName :"+ c.getString(0)
                                        + " \n Bundle_Keys: "+ c.getString(1)
                                        + "\nLast Updated: " + c.getString(2)
                                        + "\nMD5: " + c.getString(3));
                    }
                    c.close();
                    String selection ="name= ?";
                    String[] selectionArgs = { deleteCursor.getString(0) };

                    // Deletes every row with that name, not only the row under the cursor.
                    int result = db.delete("manifest_entry",selection , selectionArgs );
                    Log.d(TAG, "deleting entry: " + deleteCursor.getString(0) + " rows affected " + result);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
        deleteCursor.close();

        // clean up
        db.close();

        mDbHelper.close();
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(retObj.toString());
    }

    /**
     * Updates an entry in the manifest entry table in the db
     *
     * @param data - the json data to update an entry for
     */
    public int updateEntry(JSONObject data) throws JSONException {
        // Writes md5, last_updated and last_updated_ISO as well, and overwrites bundle_keys with
        // the server's value.
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = modifyEntry(data, true);

        // Which row to update, based on the name
        String selection = "name = ?";
        String[] selectionArgs = { values.getAsString("name") };

        // Updates every row with the name, and returns 0 when none exists.
        int count = db.update("manifest_entry", values, selection, selectionArgs);

        // clean up
        db.close();
        mDbHelper.close();

        return count;
    }

    /**
     * helper function to add or update an entry
     *
     * @param data - the json data to add or update an entry for
     *
     * @param includeDownloadData - whether to include download data or not
     */
    public ContentValues modifyEntry(JSONObject data, boolean includeDownloadData) {
        // size is stored from getString and bundle_keys only from manifest version 2 on. A JSON
        // error returns the values collected so far. An empty or non-numeric manifestVersion
        // throws NumberFormatException, which this catch does not handle.
        ContentValues values = new ContentValues();

        try {
            values.put("name", data.getString("name"));
            values.put("size", data.getString("size"));

            if (Integer.parseInt(this.manifestVersion) >= 2) {
                values.put("bundle_keys", data.getString("bundle_keys"));
            }

            if (includeDownloadData) {
                values.put("md5", data.getString("md5"));
                values.put("last_updated", data.getInt("last_updated"));
                values.put("last_updated_ISO", data.getString("last_updated_ISO"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        return values;
    }

    /**
     * Checks to see if an update is needed
     *
     * @param forceCheckFullManifest - boolean indicating whether to force checking the full manifest
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void checkForUpdate(final boolean forceCheckFullManifest, final CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("checkForUpdate");

        // Network and database work run on Cordova's pool, off the WebView thread, and the reply
        // is sent from that thread.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                JSONObject retObj = new JSONObject();

                try {
                    // _checkForUpdate runs before success is set, so on a JSONException the reply
                    // has no success field; bytesToRead is read after it, so it holds the total
                    // for the new queue.
                    retObj.put("needsUpdate", _checkForUpdate(forceCheckFullManifest));
                    retObj.put("success", 1);
                    retObj.put("bytesToRead", bytesToRead);
                } catch (JSONException e) {
                    Log.e(TAG, "checkForUpdate: " + e.toString());
                } catch (FailedManifestException e) {
                    Log.e(TAG, "checkForUpdate: " + e.toString());

                    try {
                        // A manifest failure replies with success 0 through the success callback,
                        // not through error.
                        retObj.put("success", 0);
                        retObj.put("error", "Unable to get manifest");
                    } catch (JSONException c) {
                        Log.e(TAG, "checkForUpdate: " + c.toString());
                    }
                }

                callbackContext.success(retObj.toString());
            }
        });
    }

    /**
     * Gets the manifest_detail table data out of the db
     *
     * @return the manifest_detail table results
     */
    private Cursor _getManifestFromDB() {
        // Replaces both fields on each call, so a caller has to close the cursor and then call
        // closeManifestDB before opening again.
        mDbHelper = new ManifestDetailDbHelper(context);
        db = mDbHelper.getWritableDatabase();

        String[] allColumns = { "_id", "base_url", "manifest_version", "last_updated_ISO", "last_updated" };

        return db.query("manifest_detail", allColumns, "", new String[]{}, null, null, null);
    }

    /**
     * Closes the manifest_detail db
     */
    private void closeManifestDB() {
        mDbHelper.close();
        db.close();
    }

    /**
     * Returns the data from the manifest_detail db
     *
     * @return JSONObject containing the data from the manifest detail db
     */
    public JSONObject getManifestFromDB() {
        Cursor cursor = _getManifestFromDB();

        JSONObject result = new JSONObject();

        // With an empty table the result is an empty object, which makes _checkForUpdate use
        // last_updated 0 and skip migration.
        if (cursor.moveToFirst()) {
            try {
                result.put("_id", cursor.getString(0));
                result.put("base_url", cursor.getString(1));
                result.put("manifest_version", cursor.getString(2));
                result.put("last_updated_ISO", cursor.getString(3));
                result.put("last_updated", cursor.getInt(4));
            } catch (JSONException e) {
                Log.e(TAG, "exception", e);
            }
        }

        // clean up
        cursor.close();
        closeManifestDB();

        return result;
    }

    /**
     * Gets the manifest timestamp file
     *
     * @return JSONObject containing the data in tsmanifest-timestamp.json
     */
    public JSONObject getManifestTimestamp() throws MalformedURLException, FailedManifestException {
        Bugsnag.leaveBreadcrumb("getManifestTimestamp");

        // used to concatenate the response json into a string
        StringBuilder json = new StringBuilder();

        // creates the URL of the timestamp manifest
        URL tsManifestUrl = new URL(manifestTimestampUrl);
        // manifestTimestampUrl has to be set through setManifestUrl first; a null string makes the
        // URL constructor throw MalformedURLException, which _checkForUpdate turns into false.
        HttpURLConnection service;

        try {
            service = (HttpURLConnection) tsManifestUrl.openConnection();

            // follow a single permanent redirect
            if (service.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                // Only a 301 is handled here, for one hop. A second redirect then fails the 200
                // check below.
                URL newManifestUrl = new URL(service.getHeaderField("Location"));
                Log.d(TAG, "Redirecting to URL: " + newManifestUrl);
                service = (HttpURLConnection) newManifestUrl.openConnection();
            }

            // if not even a successful response, lets fail out
            if (service.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "NOT 200 response got: " + service.getResponseCode());
                throw new FailedManifestException();
            }

            // current objects to streams to read the json into a string
            BufferedReader reader = new BufferedReader(new InputStreamReader(service.getInputStream()), 8192);

            // loops over and builds the json string
            try {
                String line = null;
                // readLine drops line breaks, so lines are joined with no separator; JSON outside
                // string values parses the same.
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
            } catch (IOException e) {
                Log.e(TAG, "getM exception 3", e);
                Log.e(TAG, e.toString());
                throw new FailedManifestException();
            } finally {
                reader.close();
            }

        } catch (IOException e) {
            Log.e(TAG, "getM exception 2", e);
            Log.e(TAG, e.toString());
            throw new FailedManifestException();
        }

        // convert the string to json object so it can be read easier
        try {
            // Also stored in downloadedManifestTimestamp before it is returned.
            downloadedManifestTimestamp = new JSONObject(json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "getM exception 1", e);
            Log.e(TAG, e.toString());
            throw new FailedManifestException();
        }

        // return the timestamp json for processing
        return downloadedManifestTimestamp;
    }

    /**
     * Gets the full manifest file
     *
     * @return JSONObject containing the data in tsmanifest.json
     */
    public JSONObject getManifest() throws MalformedURLException, FailedManifestException {
        // Same fetch steps as getManifestTimestamp, but reads manifestUrl and replaces
        // downloadedManifest, which later checks reuse.
        Bugsnag.leaveBreadcrumb("getManifest");

        // used to concatenate the response json into a string
        StringBuilder json = new StringBuilder();

        // creates the URL of the manifest
        URL tsManifestUrl = new URL(manifestUrl);
        HttpURLConnection service;

        try {
            service = (HttpURLConnection) tsManifestUrl.openConnection();

            // follow a single permanent redirect
            if (service.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                URL newManifestUrl = new URL(service.getHeaderField("Location"));
                Log.d(TAG, "Redirecting to URL: " + newManifestUrl);
                service = (HttpURLConnection) newManifestUrl.openConnection();
            }

            // if not even a successful response, lets fail out
            if (service.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "NOT 200 response got: " + service.getResponseCode());
                throw new FailedManifestException();
            }

            // current objects to streams to read the json into a string
            BufferedReader reader = new BufferedReader(new InputStreamReader(service.getInputStream()), 8192);

            // loops over and builds the json string
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
            } catch (IOException e) {
                Log.e(TAG, "getM exception 3", e);
                Log.e(TAG, e.toString());
                throw new FailedManifestException();
            } finally {
                reader.close();
            }

        } catch (IOException e) {
            Log.e(TAG, "getM exception 2", e);
            Log.e(TAG, e.toString());
            throw new FailedManifestException();
        }

        // convert the string to json object so it can be read easier
        try {
            downloadedManifest = new JSONObject(json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "getM exception 1", e);
            Log.e(TAG, e.toString());
            throw new FailedManifestException();
        }

        // return the manifest json for processing
        return downloadedManifest;
    }

    /**
     * Opens the system settings screen
     *
     * @param callbackContext - the context used to provide feedback to the caller from Java code
     */
    public void sendBroadcastStr(String str, CallbackContext callbackContext) {
        Log.d(TAG, "sendBroadcastStr");
        // Starts the system settings screen with request code 0 and replies at once, without
        // waiting for a result; the string argument is not read.
        Intent goToSettings = new Intent("android.settings.SETTINGS");
        cordova.getActivity().startActivityForResult(goToSettings, 0);
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(retObj.toString());
    }

    /**
     * Response handler that saves a downloaded file and reports progress to the wrapper
     */
    public class TSAsyncHttpResponseHandler extends AsyncHttpResponseHandler
    {
        String savePath;
        TSWrapper wrapper;
        FileToDownload download;
        String fileName;
        /**
         * Running total from the last progress event, used to turn the client's cumulative counts
         * into deltas.
         */
        long lastBytesWritten;

        public TSAsyncHttpResponseHandler(TSWrapper wrapper, String savePath, FileToDownload download)
        {
            this.savePath = savePath;
            this.wrapper = wrapper;
            this.download = download;
            fileName = "";
            lastBytesWritten = 0;

            try {
                // The name is used only for logs and failure reports and stays "" if the entry has
                // none.
                fileName = this.download.entry.getString("name");
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onSuccess( int statusCode, Header[] headers, byte[] responseBody )
        {
            try {

                // stream to file at path
                try (FileOutputStream stream = new FileOutputStream(new File(savePath))) {
                    // The whole body is written at once over the empty file made in downloadEntry,
                    // and the stream is closed before fileDownloaded updates the database.
                    stream.write(responseBody);
                }

                wrapper.fileDownloaded(download);

            } catch (IOException e) {
                Log.e(TAG, "save exception", e);
                // A write error is handled like a network failure and goes into the retry rounds.
                wrapper.fileFailed(download, fileName, e);
            }
        }

        @Override
        public void onStart() {
            // Initiated the request
        }

        @Override
        public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
            Log.e(TAG, "File failed to download: " + fileName);
            Log.e(TAG, "exception", error);
            // Counts the file as failed and queues it for the next round; onSuccess is not called
            // for this request.
            wrapper.fileFailed(download, fileName, error);
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize){
            super.onProgress(bytesWritten, totalSize);

            // With events at 4096 and then 10240 bytes, 4096 and then 6144 are added to bytesRead.
            long diff = bytesWritten - lastBytesWritten;
            lastBytesWritten = bytesWritten;

            wrapper.bytesRead += diff;
        }

        @Override
        public void onRetry(int retryNo){
            // MAX_NUM_RETRIES rounds count only failures that reach fileFailed, through onFailure
            // or a write error.
            super.onRetry(retryNo);
        }
    }
}
