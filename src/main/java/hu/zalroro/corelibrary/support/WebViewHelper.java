/*
 * Embeds images into HTML shown in a WebView. A background task fetches each listed image path as
 * a bitmap through Glide. Back on the main thread, each loaded bitmap is encoded as a PNG data URI
 * and written over its path in the HTML text, and then the page is loaded. The image paths, the
 * HTML and the WebView are given once in the constructor and shared with the inner task.
 */
package hu.zalroro.corelibrary.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.webkit.WebView;

import com.bumptech.glide.Glide;

import hu.zalroro.corelibrary.tasks.AsyncTaskBase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WebViewHelper
{
    List<String> mUrls;
    Activity mActivity;
    String mWebContent;
    WebView mWebview;

    public WebViewHelper(Activity activity, String webContent, List<String> imagePaths, WebView webView)
    {
        mActivity = activity;
        mWebContent = webContent;
        mUrls = imagePaths;
        mWebview = webView;
    }

    public void Show()
    {
        DownloadImageTask downloadImageTask = new DownloadImageTask(mActivity);
        downloadImageTask.execute();
    }

    /**
     * Runs under AsyncTaskBase, so a checked failure in the background step is stored and the
     * result arrives as null.
     */
    private class DownloadImageTask extends AsyncTaskBase<List<Bitmap>>
    {
        public DownloadImageTask(Activity activity)
        {
            super(activity);

        }

        @Override
        public List<Bitmap> doInBackground() throws Throwable
        {
            List<Bitmap> bitmaps = new ArrayList<>();
            for (String path : mUrls)
            {
                // get() blocks this background thread until the bitmap is ready or the load fails.
                Bitmap bitmap = Glide.with(mActivity).load(path)
                        .asBitmap().into(-1,-1).get();
                if (bitmap != null)
                    bitmaps.add(bitmap);
            }
            return bitmaps;
        }

        @Override
        public void handleResult(List<Bitmap> bitmaps)
        {
            try
            {
                // This call marks any stored exception as handled, which AsyncTaskBase requires
                // before it returns from onPostExecute; a failure is only printed, and the page is
                // still built.
                throwExceptions();
            } catch (Throwable throwable)
            {
                throwable.printStackTrace();
            }
            List<String> bitmapStrings = new ArrayList<>();
            // A null result means the background step failed, so every path gets an empty string
            // and the content keeps all of its original paths.
            if (bitmaps == null)
            {
                for (int i=0; i< mUrls.size(); i++)
                    bitmapStrings.add("");
            }
            else
            {
                for (Bitmap b : bitmaps)
                {
                    String s = "";
                    if (b != null)
                        s = BitmapToString(b);

                    bitmapStrings.add(s);
                }
            }

            // Each image path in the content is replaced by its data URI; a path whose image did
            // not load is left as it is.
            for (int i = 0; i < bitmapStrings.size(); i++)
            {
                if (!bitmapStrings.get(i).isEmpty())
                    mWebContent = mWebContent.replace(mUrls.get(i), bitmapStrings.get(i));
            }

            mWebview.getSettings().setJavaScriptEnabled(true);

            // The images now sit inside the HTML itself as data URIs, so the page is loaded from
            // the string with no base URL.
            mWebview.loadDataWithBaseURL(null, mWebContent, "text/html",
                    "utf-8", "");

            mWebview.setBackgroundColor(Color.TRANSPARENT);
        }

        private String BitmapToString(Bitmap bitmap)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks into long output, and PNG, being lossless,
            // ignores the quality value of 100.
            return "data:image/png;base64," + Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }
    }
}
