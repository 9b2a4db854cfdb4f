/*
 * Uploads recording files to Google Drive with the resumable upload protocol and finds or creates
 * Drive folders, running each request on one background thread. uploadFile enters
 * resumeOrStartUpload, which either queries a session saved in AppPreferences or opens a new one
 * through createResumableSession; both then send the file in chunks through uploadFromOffset. The
 * saved session URI and its folder/name key are the shared state, written when a session opens and
 * cleared when an upload completes or its session is gone. Uploads end as CREATE_FILE_SUCCESS,
 * CREATE_FILE_RETRY or an exception.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import shared.lib.debug.config.DebugConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class GDriveServiceHelper {
    /**
     * One thread runs every task this helper submits, so its uploads and folder calls never
     * overlap and the saved session state is touched by one of them at a time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Used only by the folder methods; uploads go over plain HttpURLConnection with the caller's
     * bearer token.
     */
    private final Drive drive;

    GDriveServiceHelper(Drive driveService) {
        this.drive = driveService;
    }

    /**
     * POSTs the JSON metadata (name, one parent folder, not starred) with the upload's type and
     * full byte length in headers. On 200 the Location header holds the session URI, saved with
     * the key folderId/fileName (folder abc and x.mp3 give abc/x.mp3) before the whole file is
     * sent from offset 0.
     */
    private String createResumableSession(Context context, String fileName, String folderGdriveId, GoogleAccountCredential credential, File file) throws IOException, GoogleAuthException {
        URL url = new URL(AppPreferences.getInstance(context).getGdriveUploadUrl());
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setRequestProperty("Authorization", "Bearer " + credential.getToken());
        con.setRequestProperty("X-Upload-Content-Type", "audio/mp3");
        con.setRequestProperty("X-Upload-Content-Length", String.format(Locale.ENGLISH, "%d", file.length()));
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Escape backslashes and double quotes so the name stays a valid JSON string
        String escapedFileName = fileName.replace("\\", "\\\\").replace("\"", "\\\"");
        // For example a name a"b.mp3 becomes a\"b.mp3 inside the name value.
        String jsonData = "{\"name\": \"" + escapedFileName + "\", \"parents\": [\"" + folderGdriveId + "\"], \"starred\": false}";
        con.setRequestProperty("Content-Length", String.format(Locale.ENGLISH, "%d", jsonData.getBytes().length));
        OutputStream out = con.getOutputStream();
        out.write(jsonData.getBytes());
        out.close();
        con.connect();

        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
            String sessionUri = con.getHeaderField("location");
            if (DebugConfig.logEnabled) {
                Log.d("GDriveServiceHelper", "New session URI: " + sessionUri);
            }
            AppPreferences.getInstance(context).setGdriveSessionUri(sessionUri);
            String sessionData = folderGdriveId + "/" + fileName;
            if (DebugConfig.logEnabled) {
                Log.d("GDriveServiceHelper", "New session data: " + sessionData);
            }
            AppPreferences.getInstance(context).setGdriveSessionData(sessionData);
            return uploadFromOffset(context, sessionUri, 0, file);
        } else if (isRetryableCode(con.getResponseCode())) {
            return "CREATE_FILE_RETRY";
        } else {
            throw new IOException("Initiate resumable upload session fail. Response code: " + con.getResponseCode());
        }
    }

    /**
     * Reuses the saved session only when its key equals folderGdriveId/fileName; another file, or
     * no saved URI, opens a fresh session.
     */
    private String resumeOrStartUpload(String filePath, Context context, String folderGdriveId, String fileName, GoogleAccountCredential credential) throws Exception {
        final File file = new File(filePath);

        if (DebugConfig.logEnabled) {
            Log.d("GDriveServiceHelper", "File length: " + file.length());
        }

        String sessionUri = AppPreferences.getInstance(context).getGdriveSessionUri();
        if (DebugConfig.logEnabled) {
            Log.d("GDriveServiceHelper", "Old session URI: " + sessionUri);
        }
        if (sessionUri != null) {
            String oldSessionData = AppPreferences.getInstance(context).getGdriveSessionData();
            if (DebugConfig.logEnabled) {
                Log.d("GDriveServiceHelper", "Old session data: " + oldSessionData);
            }
            String newSessionData = folderGdriveId + "/" + fileName;
            if (DebugConfig.logEnabled) {
                Log.d("GDriveServiceHelper", "New session data: " + newSessionData);
            }
            if (newSessionData.equals(oldSessionData)) {
                URL url = new URL(sessionUri);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("PUT");
                con.setDoOutput(true);
                con.setConnectTimeout(10000);
                con.setRequestProperty("Content-Length", "0");
                con.setRequestProperty("Content-Range", "bytes */" + file.length());
                con.connect();

                if (DebugConfig.logEnabled) {
                    Log.d("GDriveServiceHelper", "Resume upload - response code: " + con.getResponseCode());
                }
                // The server already has the whole file, so the saved session is cleared and
                // nothing is sent.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK || con.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    AppPreferences.getInstance(context).setGdriveSessionUri(null);
                    AppPreferences.getInstance(context).setGdriveSessionData(null);
                    return "CREATE_FILE_SUCCESS";
                } else if (con.getResponseCode() == 308) {
                    String range = con.getHeaderField("range");
                    if (DebugConfig.logEnabled) {
                        Log.d("GDriveServiceHelper", "Resume upload - range: " + range);
                    }
                    int chunkStart = range == null ? 0 : Integer.parseInt(range.substring(range.lastIndexOf("-") + 1)) + 1; // the start of the next chunk
                    if (DebugConfig.logEnabled) {
                        Log.d("GDriveServiceHelper", "Resume upload - chunkStart: " + chunkStart);
                    }
                    return uploadFromOffset(context, sessionUri, chunkStart, file);
                } else if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return createResumableSession(context, fileName, folderGdriveId, credential, file);
                } else if (isRetryableCode(con.getResponseCode())) {
                    return "CREATE_FILE_RETRY";
                } else {
                    throw new IOException("Resume upload fail. Response code: " + con.getResponseCode());
                }
            } else {
                return createResumableSession(context, fileName, folderGdriveId, credential, file);
            }
        } else {
            return createResumableSession(context, fileName, folderGdriveId, credential, file);
        }
    }

    /**
     * 500, 502, 503, 504 and 403 make the upload paths return CREATE_FILE_RETRY rather than throw.
     */
    private boolean isRetryableCode(int code) {
        return code == HttpURLConnection.HTTP_INTERNAL_ERROR ||
                code == HttpURLConnection.HTTP_BAD_GATEWAY ||
                code == HttpURLConnection.HTTP_UNAVAILABLE ||
                code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ||
                code == HttpURLConnection.HTTP_FORBIDDEN;
    }

    /**
     * Sends the file from chunkStart in pieces of at most 512 KiB, continuing from the server's
     * Range reply after each 308 until another code arrives. A 1,200,000-byte file from 0 goes as
     * 0-524287, 524288-1048575, then 1048576-1199999/1200000 with length 151424.
     */
    private String uploadFromOffset(Context context, String sessionUri, int chunkStart, File file) throws IOException {
        HttpURLConnection con;
        int responseCode;
        int maxChunkLength = 512 * 1024;
        while (true) {
            URL url = new URL(sessionUri);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            con.setConnectTimeout(10000);
            con.setRequestProperty("Content-Type", "audio/mp3");
            long chunkLength = maxChunkLength;
            // The length is re-read on each pass, and an empty file throws before any bytes go
            // out.
            long fileLength = file.length();
            if (fileLength == 0) throw new IOException("Upload file fail. file.length() returned 0");
            // Only the last piece is shorter: it covers the bytes left from chunkStart to the end.
            if ((long) chunkStart + maxChunkLength > fileLength) {
                chunkLength = (int)fileLength - chunkStart;
            }
            con.setRequestProperty("Content-Length", String.format(Locale.ENGLISH, "%d", chunkLength));
            String contentRangeValue = "bytes " + chunkStart + "-" + ((long) chunkStart + chunkLength - 1) + "/" + fileLength;
            if (DebugConfig.logEnabled) {
                Log.d("GDriveServiceHelper", "contentRangeValue: " + contentRangeValue);
            }
            con.setRequestProperty("Content-Range", contentRangeValue);
            byte[] chunk = new byte[(int) chunkLength];
            // The file is reopened and positioned at chunkStart for every chunk, so each request
            // reads from the offset named in its Content-Range header.
            FileInputStream f = new FileInputStream(file);
            f.getChannel().position(chunkStart);
            if (f.read(chunk, 0, (int) chunkLength) == -1) {
                throw new IOException("Upload file fail. FileInputStream.read() returned -1");
            }
            f.close();
            OutputStream out = con.getOutputStream();
            out.write(chunk);
            out.close();
            con.connect();

            if (DebugConfig.logEnabled) {
                Log.d("GDriveServiceHelper", "Upload - response code: " + con.getResponseCode());
            }
            responseCode = con.getResponseCode();
            // Any code but 308 ends the loop and is classified below.
            if (responseCode != 308) {
                break;
            }
            String range = con.getHeaderField("range");
            if (DebugConfig.logEnabled) {
                Log.d("GDriveServiceHelper", "Upload - range: " + range);
            }
            chunkStart = Integer.parseInt(range.substring(range.lastIndexOf("-") + 1)) + 1; // the start of the next chunk
            if (DebugConfig.logEnabled) {
                Log.d("GDriveServiceHelper", "Upload - chunkStart: " + chunkStart);
            }
        }

        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
            AppPreferences.getInstance(context).setGdriveSessionUri(null);
            AppPreferences.getInstance(context).setGdriveSessionData(null);
            return "CREATE_FILE_SUCCESS";
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            AppPreferences.getInstance(context).setGdriveSessionUri(null);
            AppPreferences.getInstance(context).setGdriveSessionData(null);
            return "CREATE_FILE_RETRY";
        } else if (isRetryableCode(responseCode)) {
            return "CREATE_FILE_RETRY";
        } else {
            throw new IOException("Upload file fail. Response code: " + responseCode);
        }
    }

    /**
     * The Task completes on the helper's thread with CREATE_FILE_SUCCESS or CREATE_FILE_RETRY, or
     * fails with the exception raised while uploading.
     */
    Task<String> uploadFile(final Context context, String fileName, String filePath, String folderGdriveId, GoogleAccountCredential credential) {
        return Tasks.call(executor, () -> {
            String result = resumeOrStartUpload(filePath, context, folderGdriveId, fileName, credential);
            return result;
        });
    }

    /**
     * Creates the folder inside folderParent when that is non-null, asking Drive to return only
     * the id field.
     */
    private String createFolder(String folderName, String folderParent) throws Exception {
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setMimeType("application/vnd.google-apps.folder")
                .setName(folderName);

        if (folderParent != null) {
            metadata.setParents(Collections.singletonList(folderParent));
        }

        com.google.api.services.drive.model.File googleDriveFolder = drive.files().create(metadata).setFields("id").execute();
        if (googleDriveFolder == null) {
            throw new IOException("Null result when requesting folder creation.");
        }

        return googleDriveFolder.getId();
    }

    Task<String> createFolderAsync(String folderName, String folderParent) {
        return Tasks.call(executor, () -> {
            String folderId = createFolder(folderName, folderParent);
            return folderId;
        });
    }

    /**
     * Searches non-trashed folders with this name, limited to folderParent's children when one is
     * given, paging with nextPageToken; each hit is rechecked with a case-insensitive name
     * compare, and a match's id is returned, or null if none matched.
     */
    private String findFolderId(String folderName, String folderParent) throws Exception {
        if (DebugConfig.logEnabled) {
            Log.d("GDriveServiceHelper", "findFolderId - folderName: " + folderName + "; parentId: " + folderParent);
        }
        // Escape backslashes and single quotes for the Drive query syntax
        String escapedFolderName = folderName.replace("\\", "\\\\").replace("'", "\\'");
        // A name such as O'Brien becomes O\'Brien inside the quoted name term.
        String query = "mimeType='application/vnd.google-apps.folder' and name='" + escapedFolderName + "'" + " and trashed = false" + (folderParent != null ? " and '" + folderParent + "' in parents" : "");
        if (DebugConfig.logEnabled) {
            Log.d("GDriveServiceHelper", "findFolderId - query: " + query);
        }
        String pageToken = null;
        String folderId = null;
        try {
            do {
                FileList result = drive.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();
                for (com.google.api.services.drive.model.File file : result.getFiles()) {
                    if (DebugConfig.logEnabled) {
                        Log.d("GDriveServiceHelper", "Found folder: " + file.getName() + " (" + file.getId() + ")");
                    }
                    if (file.getName() != null && file.getName().equalsIgnoreCase(folderName)) {
                        folderId = file.getId();
                        // break ends only the scan of the current page; paging still goes on while
                        // a next-page token is returned.
                        break;
                    }
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
        } catch (Throwable error) {
            throw new IOException("findFolderId error: " + error.getMessage());
        }

        return folderId;
    }

    Task<String> findFolderAsync(String folderName, String folderParent) {
        return Tasks.call(executor, () -> {
            String folderId = findFolderId(folderName, folderParent);
            return folderId;
        });
    }
}
