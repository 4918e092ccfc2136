package com.elsavo.photosync.services.ftp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.curl.Curl;
import com.elsavo.photosync.libssh2.LibSSH2;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FTPRESTClient extends AbstractFTPRESTClient {

    public static final String TAG;

    private String _username;
    private String _password;
   
    private String _mode;

    private int _statusCode;
    private String _statusText;

    private String writeData;
    /**
     * Scan state for FeaturesPredicate. It is true only between a "211-Features" line and a "211
     * End" line.
     */
    private boolean headerBoolean;

    /**
     * Reply lines from the server. quoteExtension filters this list in place, so after a FEAT
     * check only the feature lines are left in it.
     */
    private ArrayList<String> sentHeaders;

    /**
     * Receives the SFTP session handle on success, or an error code and text on failure.
     */
    public interface SFTPSessionListener {
        void onGetSessionSuccess(long handle);
        void onGetSessionFailure(int errorcode, String errortext);
    }

    /**
     * Over SFTP this always fails on the main looper. Over FTP it sends FEAT and succeeds only if
     * some feature line contains the extension text.
     */
    public void quoteExtension(final String extension, final QuoteExtensionListener listener) {
        if (isSFTP()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onQuoteExtensionFailure(_statusCode, extension + " not available");
                    }
                }
            });
        } else {
            // The class lock is held only while the worker thread is created and started. The curl
            // request itself runs outside it.
            synchronized (FTPRESTClient.class) {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String s = "";
                        boolean success = false;

                        collectSystemDataIfNecessary();

                        long curHandle = getHandle();
                        // A handle of 0 means none was obtained. In that case nothing is sent and
                        // the listener is never called.
                        if (curHandle != 0) {

                            setAdditionalOptions(curHandle);

                            String urlto = buildCompletePath("");

                            // 10002: URL, 46: UPLOAD, 44: NOBODY
                            try {
                                // The URL is sent as bytes in the server's configured charset so
                                // non-ASCII paths keep their encoding. If that charset is
                                // unsupported, the plain string is passed instead.
                                Curl.curl_setopt(curHandle, 10002, urlto.getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                Curl.curl_setopt(curHandle, 10002, urlto);
                            }
                            Curl.curl_setopt(curHandle, 46, Boolean.valueOf(false));
                            // NOBODY with upload off means no file data moves. The connection
                            // exists only to run the FEAT quote command.
                            Curl.curl_setopt(curHandle, 44, 1L);

                            ArrayList<String> headers = new ArrayList<>();
                            headers.add("FEAT");

                            // 10028: QUOTE
                            Curl.curl_setopt(curHandle, 10028, headers.toArray(new String[0]));

                            setFTPMode(_mode, curHandle);

                            // 10005: USERPWD
                            if (_password.length() > 0) {
                                Curl.curl_setopt(curHandle, 10005, String.format("%1$s:%2$s", _username, _password));
                            }

                            if (!Curl.curl_perform(curHandle)) {
                                success = false;
                                _statusCode = getStatusCode();
                                _statusText = getStatusMessage();
                            } else {
                                success = true;
                                s += "=====getinfo=====\n";
                                s += "total_time: " + Curl.curl_getinfo(curHandle, 3145731) + "\n";
                                s += "namelookup_time: " + Curl.curl_getinfo(curHandle, 3145732) + "\n";
                                s += "connect_time: " + Curl.curl_getinfo(curHandle, 3145733) + "\n";
                                s += "starttransfer_time: " + Curl.curl_getinfo(curHandle, 3145745) + "\n";
                                s += "redirect_time: " + Curl.curl_getinfo(curHandle, 3145747) + "\n";
                            }
                            Log.d(TAG, s);

                            cleanup (curHandle);

                            if (success) {

                                // FeaturesPredicate keeps its state in this field between calls,
                                // so it must start false. Otherwise lines before the
                                // "211-Features" marker would be kept.
                                headerBoolean = false;

                                // The filter removes every line outside the "211-Features" … "211
                                // End" block, in place and in list order, and the boundary lines
                                // go too. For example, "211-Features:", " UTF8", " MDTM", "211
                                // End" leaves " UTF8" and " MDTM".
                                CollectionUtils.filter(sentHeaders, new FeaturesPredicate());

                                boolean extensionAvailable = false;

                                for (String featureData : sentHeaders) {
                                    // This is a substring match against the whole feature line, so
                                    // "MDTM" also matches a line such as " MDTM something". Any
                                    // one matching line is enough.
                                    if (featureData.contains(extension)) {
                                        extensionAvailable = true;
                                    }
                                }

                                final boolean hasExtension = extensionAvailable;

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.getLogger(TAG).info(PhotoSyncApp.getApp().getLogInfo() + String.format("FTP extension %1$s is %2$savailable", extension, hasExtension ? "" : "not "));
                                        if (listener != null) {
                                            if (hasExtension) {
                                                listener.onQuoteExtensionSuccess();
                                            } else {
                                                // On a successful FEAT without the extension, the
                                                // code reported is whatever _statusCode already
                                                // held, because success does not update it.
                                                listener.onQuoteExtensionFailure(_statusCode, extension + " not available");
                                            }
                                        }
                                    }
                                });

                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Logger.getLogger(TAG).info(PhotoSyncApp.getApp().getLogInfo() + String.format("FTP extension %1$s is not available", extension));

                                        if (listener != null) {
                                            listener.onQuoteExtensionFailure(_statusCode, _statusText);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Over SFTP this always reports failure on the main looper. The FTP branch reads the size of
     * one remote file.
     */
    public void fileInfoForPath(final String localpath, final String file, final boolean writeLog, final FileInfoListener listener) {
        if (isSFTP()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFileInfoFailure(_statusCode, "function not available");
                    }
                }
            });
        } else {
            synchronized (FTPRESTClient.class) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        String s2 = "";
                        boolean success = false;

                        collectSystemDataIfNecessary();

                        // The URL is the directory's complete path plus "/" and the bare file
                        // name. The file name is not URL-encoded here.
                        String urlto = String.format("%s/%s", buildCompletePath(buildLocalPath(localpath, true)), file);

                        long curHandle = getHandle();
                        if (curHandle != 0) {

                            setAdditionalOptions(curHandle);

                            try {
                                Curl.curl_setopt(curHandle, 10002, urlto.getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                Curl.curl_setopt(curHandle, 10002, urlto);
                            }

                            // 69: FILETIME
                            Curl.curl_setopt(curHandle, 46, Boolean.valueOf(false));
                            // Here NOBODY is 0, unlike the FEAT check, and FILETIME asks the
                            // server for the modification time.
                            Curl.curl_setopt(curHandle, 44, 0L);
                            Curl.curl_setopt(curHandle, 69, 1L);

                            writeData = "";
                            // 20079: HEADERFUNCTION, received headers are discarded
                            Curl.curl_setopt(curHandle, 20079, new Curl.Write () {
                                @Override
                                public int callback (byte[] data) {
                                    return data.length;
                                }
                            });

                            setFTPMode(_mode, curHandle);

                            if (_password.length() > 0) {
                                Curl.curl_setopt(curHandle, 10005, String.format("%1$s:%2$s", _username, _password));
                            }

                            FTPFile resultFile = null;

                            if (!Curl.curl_perform(curHandle)) {
                                success = false;
                                _statusCode = getStatusCode();
                                _statusText = getStatusMessage();

                                if (writeLog) {
                                    Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + String.format("Error getting file info for %1$s %2$d %3$s", urlto, _statusCode, _statusText));
                                }

                            } else {
                                success = true;
                                s2 += "=====getinfo=====\n";
                                s2 += "total_time: " + Curl.curl_getinfo(curHandle, 3145731) + "\n";
                                s2 += "namelookup_time: " + Curl.curl_getinfo(curHandle, 3145732) + "\n";
                                s2 += "connect_time: " + Curl.curl_getinfo(curHandle, 3145733) + "\n";
                                s2 += "starttransfer_time: " + Curl.curl_getinfo(curHandle, 3145745) + "\n";
                                s2 += "redirect_time: " + Curl.curl_getinfo(curHandle, 3145747) + "\n";

                                Curl.curl_getinfo_long(curHandle, 2097166);

                                // 3145743: CONTENT_LENGTH_DOWNLOAD
                                double fileSize = Curl.curl_getinfo_double(curHandle, 3145743);

                                resultFile = new FTPFile(file);
                                resultFile.setLength(new Double(fileSize).longValue());
                            }
                            Log.d(TAG, s2);

                            cleanup (curHandle);

                            // The listener runs on the worker thread, not the main looper. A
                            // failed request is reported as onFileInfoSuccess(null), so callers
                            // must treat null as "no info".
                            final FTPFile fResultFile = resultFile;
                            if (resultFile != null) {
                                if (listener != null) {
                                    listener.onFileInfoSuccess(fResultFile);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFileInfoSuccess(null);
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * This is the FTP half of renameFile. It sends RNFR/RNTO against the directory given by
     * localpath.
     */
    protected void renameFileFTP(final String localpath, final String fileFrom, final String fileTo, final RenameFileListener listener) {
        synchronized (FTPRESTClient.class) {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    String s = "";
                    boolean success = false;

                    collectSystemDataIfNecessary();

                    // The local path is URL-encoded before the server base is prepended, while the
                    // RNFR/RNTO names are sent unencoded.
                    String urlto = urlEncode(buildLocalPath(localpath, true));
                    String urlpath = buildCompletePath(urlto);

                    long curHandle = getHandle();
                    if (curHandle != 0) {

                        setAdditionalOptions(curHandle);

                        try {
                            Curl.curl_setopt(curHandle, 10002, urlpath.getBytes(getEncoding()));
                        } catch (UnsupportedEncodingException e) {
                            Curl.curl_setopt(curHandle, 10002, urlpath);
                        }
                        Curl.curl_setopt(curHandle, 46, Boolean.valueOf(false));

                        // 10039: POSTQUOTE
                        if (getEncoding().equals("UTF-8")) {
                            ArrayList<String> headers = new ArrayList<>();
                            // RNFR and RNTO take names relative to the directory in the URL. They
                            // run as post-quote commands after the (non-)transfer on that URL.
                            headers.add(String.format("RNFR %1$s", fileFrom));
                            headers.add(String.format("RNTO %1$s", fileTo));
                            Curl.curl_setopt(curHandle, 10039, headers.toArray(new String[0]));
                        } else {
                            try {
                                Curl.curl_setopt_quote_double(curHandle, 10039, String.format("RNFR %1$s", fileFrom).getBytes(getEncoding()), String.format("RNTO %1$s", fileTo).getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                // If the charset name is not supported, the platform default
                                // charset is used for the command bytes.
                                Curl.curl_setopt_quote_double(curHandle, 10039, String.format("RNFR %1$s", fileFrom).getBytes(), String.format("RNTO %1$s", fileTo).getBytes());
                            }
                        }

                        setFTPMode(_mode, curHandle);

                        if (_password.length() > 0) {
                            Curl.curl_setopt(curHandle, 10005, String.format("%1$s:%2$s", _username, _password));
                        }

                        if (!Curl.curl_perform(curHandle)) {
                            success = false;
                            _statusCode = getStatusCode();
                            _statusText = getStatusMessage();

                            // 2097154: RESPONSE_CODE
                            Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + String.format("Error renaming file %1$s %2$s %3$s", urlpath, Curl.curl_getinfo(curHandle, 2097154), _statusText));
                        } else {
                            success = true;
                            s += "=====getinfo=====\n";
                            s += "total_time: " + Curl.curl_getinfo(curHandle, 3145731) + "\n";
                            s += "namelookup_time: " + Curl.curl_getinfo(curHandle, 3145732) + "\n";
                            s += "connect_time: " + Curl.curl_getinfo(curHandle, 3145733) + "\n";
                            s += "starttransfer_time: " + Curl.curl_getinfo(curHandle, 3145745) + "\n";
                            s += "redirect_time: " + Curl.curl_getinfo(curHandle, 3145747) + "\n";

                        }
                        Log.d(TAG, s);

                        cleanup (curHandle);

                        // The listener is called on the worker thread. The failure code is read
                        // again through getStatusCode().
                        if (success) {
                            if (listener != null) {
                                listener.onRenameFileSuccess(0, "success");
                            }
                        } else {
                            if (listener != null) {
                                listener.onRenameFileFailure(getStatusCode(), getStatusMessage());
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Over SFTP this renames through libssh2 and reports on the main looper. Over FTP it first
     * deletes the target name, then renames.
     */
    public void renameFile(final String localpath, final String fileFrom, final String fileTo, final RenameFileListener listener) {
        if (isSFTP()) {
            synchronized (FTPRESTClient.class) {
                new Thread(new Runnable() {

                    public void run() {

                        // The SFTP paths are absolute and built from localpath + "/" + name,
                        // unlike the FTP rename, which sends bare names relative to the directory
                        // URL.
                        String urlfrom = urlEncode(buildAbsolutePath(localpath + "/" + fileFrom, false));
                        String urlto = urlEncode(buildAbsolutePath(localpath + "/" + fileTo, false));

                        // session handles from -9 to 0 mean no usable SFTP session
                        int rc;
                        if (getEncoding().equals("UTF-8")) {
                            long curHandleSFTP = getSFTP();
                            if (curHandleSFTP >= -9 && curHandleSFTP <= 0) {
                                if (listener != null) {
                                    listener.onRenameFileFailure((int) curHandleSFTP, getSFTPSessionError());
                                }
                                return;
                            }
                            rc = LibSSH2.libssh2_rename_file(getSFTP(), urlfrom, urlto);
                        } else {
                            try {
                                long curHandleSFTP = getSFTP();
                                if (curHandleSFTP >= -9 && curHandleSFTP <= 0) {
                                    if (listener != null) {
                                        listener.onRenameFileFailure((int) curHandleSFTP, getSFTPSessionError());
                                    }
                                    return;
                                }
                                rc = LibSSH2.libssh2_rename_file_b(getSFTP(), urlfrom.getBytes(getEncoding()), urlto.getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                long curHandleSFTP = getSFTP();
                                if (curHandleSFTP >= -9 && curHandleSFTP <= 0) {
                                    if (listener != null) {
                                        listener.onRenameFileFailure((int) curHandleSFTP, getSFTPSessionError());
                                    }
                                    return;
                                }
                                rc = LibSSH2.libssh2_rename_file(getSFTP(), urlfrom, urlto);
                            }
                        }

                        final int res = rc;
                        // libssh2 returns 0 for success. Any other value is passed to the listener
                        // unchanged as the failure code.
                        if (rc == 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onRenameFileSuccess(0, "success");
                                    }
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onRenameFileFailure(res, "Could not rename file!");
                                    }
                                }
                            });
                        }

                    }
                }).start();
            }

        } else {

            // remove an existing target file first, then rename either way
            deleteFile(localpath, fileTo, false, new AbstractFTPRESTClient.DeleteFileListener() {
                @Override
                public void onDeleteFileSuccess(int statusCode, String statusMessage) {
                    renameFileFTP(localpath, fileFrom, fileTo, listener);
                }
                @Override
                public void onDeleteFileFailure(int statusCode, String statusMessage) {
                    renameFileFTP(localpath, fileFrom, fileTo, listener);
                }
            });

        }
    }

    /**
     * The answer comes through the listener, which is called once, except when the temporary file
     * cannot be written.
     */
    @Override
    public void canRename(final String localpath, final RenameCheckListener listener) {

        // Over SFTP, renaming is reported as supported without any server round trip.
        if (isSFTP()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        if (listener != null)
                            listener.onRenameCheckResult(true);
                    }
                }
            });
        } else {
            // The FTP check is a real round trip. It uploads a one-byte file "__photosync.tmp",
            // renames it to "photosync.tmp", then deletes it.
            File temporaryFile = PhotoSyncApp.getApp().getTemporaryFile(".tmp");
            try {
                FileUtils.write(temporaryFile, "x");

                // FileUtils.write stored the single character "x", so available() reports 1 as the
                // upload length.
                InputStream fileInputStream = new FileInputStream (temporaryFile);

                _uploadFileToFolder(null, fileInputStream, fileInputStream.available(), "__photosync.tmp", localpath, new Date(), false, new AbstractPhotoSyncTransferClient.UploadFileListener() {
                    @Override
                    public void onFileUploadSuccess(String folderpath, int statusCode, String statusMessage) {
                        // test file uploaded, try to rename it
                        renameFile(localpath, "__photosync.tmp", "photosync.tmp", new RenameFileListener() {
                            @Override
                            public void onRenameFileSuccess(int statusCode, String statusMessage) {
                                // file renamed, delete now
                                deleteFile(localpath, "photosync.tmp", false, new DeleteFileListener() {
                                    @Override
                                    public void onDeleteFileSuccess(int statusCode, String statusMessage) {
                                        if (listener != null) {
                                            listener.onRenameCheckResult(true);
                                        }
                                    }

                                    @Override
                                    public void onDeleteFileFailure(int statusCode, String statusMessage) {
                                        if (listener != null) {
                                            listener.onRenameCheckResult(true);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onRenameFileFailure(int statusCode, String statusMessage) {
                                // interpret as check failed
                                deleteFile(localpath, "__photosync.tmp", false, new AbstractFTPRESTClient.DeleteFileListener() {
                                    @Override
                                    public void onDeleteFileSuccess(int statusCode, String statusMessage) {
                                        if (listener != null) {
                                            listener.onRenameCheckResult(false);
                                        }
                                    }
                                    @Override
                                    public void onDeleteFileFailure(int statusCode, String statusMessage) {
                                        if (listener != null) {
                                            listener.onRenameCheckResult(false);
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFileUploadFailure(MediaFile mediaFile, int statusCode, String statusMessage) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onRenameCheckResult(false);
                                }
                            }
                        });
                    }
                }, null, null);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Matches a reply that contains "257" followed later by a quoted string, as in a 257 reply
     * carrying a path in quotes. matches() must cover the whole input, and DOTALL lets multi-line
     * replies match.
     */
    protected class DirPredicate implements Predicate
    {

        @Override
        public boolean evaluate(Object object) {
            String input = (String) object;
            Pattern pattern = Pattern.compile(".*?257.*?\"(.*?)\".*", Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                return true;
            }
            return false;
        }

    }

    /**
     * A stateful filter that relies on headerBoolean and on lines arriving in server order. A line
     * is kept only while headerBoolean is true, so it is not reusable across lists without a
     * reset.
     */
    protected class FeaturesPredicate implements Predicate
    {

        @Override
        public boolean evaluate(Object object) {
            String input = (String) object;

            // check if the line starts with "211-Features" or "211 End" to recognize the boundaries
            if (input != null && input.startsWith("211-Features")) {
                headerBoolean = true;
                return false;
            } else if (input != null && input.startsWith("211 End")) {
                headerBoolean = false;
                return false;
            }
            if (headerBoolean) {
                return true;
            }
            return false;
        }

    }

    /**
     * Matches any input containing "215" followed by at least one whitespace character, such as a
     * system-type reply "215 UNIX Type: L8".
     */
    protected class SystemTypePredicate implements Predicate
    {

        @Override
        public boolean evaluate(Object object) {
            String input = (String) object;
            Pattern pattern = Pattern.compile(".*?215[\\s]+?(.*?)", Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                return true;
            }
            return false;
        }

    }

}
