/*
 * Streams an HTTP response body to a file whose name comes from the request URI. It writes first
 * into a "tmp_"-prefixed temp file and renames that file to the final name only after the whole
 * body was read without a cancel. A partial download can resume: addRangeHeader asks the server
 * for the bytes after the temp file's current length, and persist with updating set to true
 * appends to that file. An optional listener gets progress callbacks and can stop the loop. Every
 * file name is built from mPersistanceLocation, so changing it moves all later lookups and
 * deletions.
 */
package hu.zalroro.macrofarm.model.http;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class HttpPersistence {

    /**
     * Always appended as the last folder, by the constructor and by setPersistanceLocation alike.
     */
    private static final String FOLDER_NAME = "HttpPersistance";
    private static final String TEMP_FILE_PREFIX = "tmp_";

    /**
     * Size of the byte array for each read in persist; a change applies to later calls only.
     */
    private int mBufferSizeInBytes = 8192;
    private String mPersistanceLocation;
    /**
     * When true, the temp file is kept after a cancel or a failed read or write, so addRangeHeader
     * can resume from its length.
     */
    private boolean mKeepTempFileOnInterrupt;
    private OnDownLoadProgressListener mOnDownLoadProgressListener;

    public HttpPersistence(Context context) {

        // The default folder sits under external storage; the context is used only for its package
        // name.
        mPersistanceLocation = Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + context.getPackageName()
                + "/files/"
                + FOLDER_NAME
                + '/';
    }


    public void setBufferSize(int bufferSizeInBytes) {
        mBufferSizeInBytes = bufferSizeInBytes;
    }

    /**
     * Sets listener to {@link OnDownLoadProgressListener}.
     *
     * @param onDownLoadProgressListener listener to set
     */
    public void setOnDownLoadProgressListener(OnDownLoadProgressListener onDownLoadProgressListener) {
        mOnDownLoadProgressListener = onDownLoadProgressListener;
    }


    public void setKeepTempFileOnInterrupt(boolean keepTempFileOnInterrupt) {
        mKeepTempFileOnInterrupt = keepTempFileOnInterrupt;
    }


    /**
     * Removes both the finished file and any partial temp file for this URI.
     */
    public void deleteResponse(HttpRequest request) {

        File persistedFile = getPersisted(request);

        if (persistedFile != null) {
            persistedFile.delete();
        }

        File temporaryFile = getTempPersisted(request);

        if (temporaryFile != null) {
            temporaryFile.delete();
        }

    }

    public void deleteTempData(HttpRequest request) {

        File temporaryFile = getTempPersisted(request);

        if (temporaryFile != null) {
            temporaryFile.delete();
        }
    }

    /**
     * Deletes only regular files whose names start with the temp prefix. Finished downloads and
     * subfolders stay.
     */
    public void deleteAllTempData() {

        File file = new File(getPersistanceLocation());

        if (file.exists() && file.isDirectory()) {

            String files[] = file.list();
            for (int i = 0; i < files.length; ++i) {
                File f = new File(file, files[i]);
                if (f.isFile() && files[i].startsWith(TEMP_FILE_PREFIX)) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Deletes every regular file in the folder, temp files included. Subfolders and the folder
     * itself remain.
     */
    public void deleteAllPersistanceData() {

        File file = new File(getPersistanceLocation());

        if (file.exists() && file.isDirectory()) {

            String files[] = file.list();
            for (int i = 0; i < files.length; ++i) {
                File f = new File(file, files[i]);
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }


    /**
     * Returns the byte offset requested, or 0 when there is no temp file or it is empty; for
     * example, a 5000-byte temp file gives "Range: bytes=5000-" and returns 5000. Call it before
     * the request is executed, and pass updating as true to persist when isPartialContent is true.
     * With false, the temp file is deleted first and only the remaining bytes would be saved.
     */
    public long addRangeHeader(HttpRequest request) {

        long rangeHeaderSet = 0;
        File temporaryFile = getTempPersisted(request);

        if (temporaryFile != null) {
            long size = temporaryFile.length();
            if (size > 0) {
                request.addHeader("Range", "bytes=" + size + "-");
                rangeHeaderSet = size;
            }
        }
        return rangeHeaderSet;
    }

    /**
     * True only for status 206, which means the server honoured the Range header.
     */
    public boolean isPartialContent(HttpResponse response) {
        return (response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT);
    }


    /**
     * Always starts from an empty temp file, because updating is false.
     */
    public File persist(HttpRequest request,
                        HttpResponse response) throws HttpStreamReadIOException, FileWriteIOException {

        return persist(request, response, false);
    }

    public File persist(HttpRequest request,
                        HttpResponse response,
                        boolean updating)
            throws HttpStreamReadIOException, FileWriteIOException {

        // Requesting save (or update) locations
        File saveFile = fileLocationFromRequest(request);
        // Both names come from the same encoded URI, so a temp file and its final file always pair
        // up.
        File tempSaveFile = tempFileLocationFromRequest(request);

        // Out here, so a failed read or write still closes them below
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            InputStream inputStream;

            // Creating the folder structure
            tempSaveFile.mkdirs();

            /*
             * If the saving location (tempSave) is a directory, or it exists
             * and no update is requested, it is deleted
			 */
            if (tempSaveFile.isDirectory() || (tempSaveFile.exists() && !updating)) {
                // mkdirs above turns tempSaveFile itself into a directory when nothing was there,
                // and deleting it here leaves only the parent folders. An existing temp file
                // survives only when updating is true, which is what lets a download resume.
                tempSaveFile.delete();
            }

            // Fetching size of the existing temp data, if it exists
            long sizeOnDisk = tempSaveFile.length();

            // Creating HttpEntity from HttpResponse
            HttpEntity entity = response.getEntity();

            // getContentLength is negative when the length is unknown, and then the total stays
            // non-positive. For example, 3000 new bytes with 5000 on disk give a total of 8000.
            long totalSize = entity.getContentLength();
            if (totalSize > 0) {
                // If the content length is known, the total size of the response
                // is increased with the existing size on disk
                totalSize += sizeOnDisk;
            }

            // Calculating the callback sensitivity

            int callBackPercentageLimit = 0;

            if (mOnDownLoadProgressListener != null) {

                if (totalSize <= 0) {
                    callBackPercentageLimit = mOnDownLoadProgressListener.getListenerCallbackSizeLimitInBytes();
                } else {
                    // The gap between callbacks is the smaller of the listener's limit and 1% of
                    // the total. For 8,000,000 bytes, 1% is 80,000, which is under the default
                    // 104858, so callbacks come about every 80,000 bytes.
                    callBackPercentageLimit =
                            Math.min(mOnDownLoadProgressListener.getListenerCallbackSizeLimitInBytes(),
                                    (int) (totalSize / 100.0));
                }

                // The first callback reports the resume point before any byte is read.
                mOnDownLoadProgressListener.onDownLoadProgress(sizeOnDisk, totalSize);
            }


            try {

                /*
                 * Getting InputStream from HttpEntity; if the data cannot
         		 * be streamed, it throws IOException
		         */
                inputStream = entity.getContent();
            } catch (IOException e) {
                // Only the message is kept; the original exception is not attached as a cause.
                throw new HttpStreamReadIOException(e.getMessage());
            }

            // Wrapping the InputStream into a BufferedInputStream
            bufferedInputStream = new BufferedInputStream(inputStream);

            // The file is opened in append mode, so resumed bytes follow the existing data. When
            // updating was false, the file was deleted above, so it starts empty.
            try {

                // Wrapping a FileOutputStream of tempSaveFile Location with
                // a BufferedOutputStream
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tempSaveFile, true));
            } catch (FileNotFoundException e) {
                throw new FileWriteIOException(e.getMessage());
            }

            int bufferLength = 0;
            byte[] buffer = new byte[mBufferSizeInBytes];

            // The baseline starts at the bytes already on disk, so the first threshold counts only
            // new bytes.
            long lastCallbackTotalSize = sizeOnDisk;

            boolean cancel = false;
            if (mOnDownLoadProgressListener != null) {
                // Cancel is polled once before the first read and after that only when a progress
                // callback fires.
                cancel = mOnDownLoadProgressListener.cancel();
            }


            /*
             * Reading the data from InputStream, until the end of stream is reached
		     * or the listener cancels
		     */
            while (bufferLength != -1 && !cancel) {
                try {
                    bufferLength = bufferedInputStream.read(buffer);
                } catch (IOException e) {
                    throw new HttpStreamReadIOException(e.getMessage());
                }

                if (bufferLength != -1) {
                    try {
                        bufferedOutputStream.write(buffer, 0, bufferLength);

                    } catch (IOException e) {
                        throw new FileWriteIOException(e.getMessage());
                    }

                    if (mOnDownLoadProgressListener != null) {
                        // sizeOnDisk advances only when a listener is set, because nothing else
                        // reads it.
                        sizeOnDisk += bufferLength;
                        // The comparison is strict: with a limit of 80,000 and a last callback at
                        // 5000, the next one fires once more than 85,000 bytes are on disk.
                        if (lastCallbackTotalSize + callBackPercentageLimit < sizeOnDisk) {
                            mOnDownLoadProgressListener.onDownLoadProgress(sizeOnDisk, totalSize);
                            lastCallbackTotalSize = sizeOnDisk;
                            cancel = mOnDownLoadProgressListener.cancel();
                        }
                    }
                }
            }

            try {
                // The output is closed before the rename so that buffered bytes reach the temp
                // file before it takes the final name.
                bufferedOutputStream.close();
            } catch (IOException e) {
                throw new FileWriteIOException(e.getMessage());
            }

            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                throw new HttpStreamReadIOException(e.getMessage());
            }

            if(!cancel) {

                if (mOnDownLoadProgressListener != null) {
                    mOnDownLoadProgressListener.onDownLoadProgress(sizeOnDisk, totalSize);
                }

                // A failed rename becomes a FileWriteIOException, so the catch below treats it
                // like a write failure and removes the temp file unless told to keep it.
                if (!tempSaveFile.renameTo(saveFile))
                {
                    throw new FileWriteIOException(
                            "Failed to rename file in HttpPersistance.persists");
                }

                if (mOnDownLoadProgressListener != null) {
                    mOnDownLoadProgressListener.onFinished();
                }

            } else {

                // On cancel only the temp file is affected; any earlier finished file with the
                // final name stays untouched.
                if (!mKeepTempFileOnInterrupt) {
                    tempSaveFile.delete();
                }

                if (mOnDownLoadProgressListener != null) {
                    mOnDownLoadProgressListener.onCancelled();
                }
            }


        }
        catch (HttpStreamReadIOException e) {
            // Both checked failure types clean up the same way and are then rethrown unchanged.
            if (!mKeepTempFileOnInterrupt) {
                tempSaveFile.delete();
            }
            throw e;
        } catch (FileWriteIOException e) {
            if (!mKeepTempFileOnInterrupt) {
                tempSaveFile.delete();
            }
            throw e;
        } finally {
            // After a normal end both are closed already, and closing again does nothing
            try {
                if (bufferedInputStream != null)
                    bufferedInputStream.close();
            } catch (IOException e) {
                // Close failures here are only printed, so they don't replace an exception already
                // on its way out.
                e.printStackTrace();
            }
            try {
                if (bufferedOutputStream != null)
                    bufferedOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // saveFile is returned after a cancel too, when nothing was renamed to it; getPersisted
        // then gives null unless an older finished file is there.
        return saveFile;
    }


    /**
     * Returns null until a download for this URI has completed and been renamed.
     */
    public File getPersisted(HttpRequest request) {

        File file = fileLocationFromRequest(request);

        if (file.exists())
            return file;

        return null;

    }

    /**
     * Returns null when no partial download exists for this URI.
     */
    public  File getTempPersisted(HttpRequest request) {

        File file = tempFileLocationFromRequest(request);

        if (file.exists()) {
            return file;
        }

        return null;

    }

    /**
     * For example, "dir" and "dir/" both become "dir/HttpPersistance/". Files already saved under
     * the old location are not moved.
     */
    public void setPersistanceLocation(String path) {
        if (!path.endsWith("/")) {
            mPersistanceLocation = path + '/';
        } else {
            mPersistanceLocation = path;
        }

        mPersistanceLocation += FOLDER_NAME + '/';

    }

    /**
     * request.getURI() includes the query parameters that HttpRequest appends. URL encoding turns
     * '/' into "%2F", so the name never creates subfolders. Only the last 127 encoded characters
     * are kept, so URIs that differ only before that tail share one file.
     */
    private File fileLocationFromRequest(HttpRequest request) {
        String str = URLEncoder.encode(request.getURI().toString());

        str = str.substring(Math.max(0, str.length() - 127), str.length());

        return new File(mPersistanceLocation + str);
    }

    private File tempFileLocationFromRequest(HttpRequest request) {
        String str = URLEncoder.encode(request.getURI().toString());

        // Keeps only the last 127 characters, as the final name does, and the prefix goes in front
        // of them, so a long URI keeps it too
        str = TEMP_FILE_PREFIX + str.substring(Math.max(0, str.length() - 127), str.length());

        return new File(mPersistanceLocation + str);
    }


    public String getPersistanceLocation() {
        return mPersistanceLocation;
    }

    /**
     * Only onDownLoadProgress must be implemented; the other hooks default to doing nothing or to
     * fixed values.
     */
    public static abstract class OnDownLoadProgressListener {

        /**
         * bytesReceived includes bytes already on disk from earlier runs, and totalSize is
         * non-positive when the server sent no length.
         */
        public abstract void onDownLoadProgress(long bytesReceived, long totalSize);

        public void onFinished() {

        }

        public void onCancelled() {

        }

        public int getListenerCallbackSizeLimitInBytes() {
            // Default largest gap in bytes between progress callbacks; persist lowers it to 1% of
            // the total when the length is known.
            return 104858;
        }

        /**
         * Returning true ends the read loop at the next check, keeps or deletes the temp file per
         * setKeepTempFileOnInterrupt, and then calls onCancelled.
         */
        public boolean cancel() {
            return false;
        }
    }
}
