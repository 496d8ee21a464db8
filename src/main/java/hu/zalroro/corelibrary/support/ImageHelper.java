package hu.zalroro.corelibrary.support;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

/**
 * Helper class for image loading.
 * Usage:
 * Create the object with the proper parameters :
 * ImageHelper imageHelper = new ImageHelper(activty, imageview,url, default);
 *to show the image the Show() must be called (ex: imageHelper.Show();).
 */
public class ImageHelper
{
    Activity activity;
    ImageView imageView;
    String url;
    int defaultImageResource;
    File savedImage;
    ILoad loadInterface;

    /**
     * The constructor for the helper class
     * @param activity - the activity that implement the image.
     * @param imageView - the holder object for the image.
     * @param url - the url path of the image.
     * @param defaultImage - the resoruce id of the default image (repacement image when the original didnt load yet)
     */
    public ImageHelper(Activity activity, ImageView imageView,String url, int defaultImage)
    {
        // Delegates with no load callback.
        this(activity,imageView,url,defaultImage,null);
    }

    /**
     * The constructor for the helper class
     * @param activity - the activity that implement the image.
     * @param imageView - the holder object for the image.
     * @param url - the url path of the image.
     * @param defaultImage - the resoruce id of the default image (repacement image when the original didnt load yet)
     * @param loadCompletedCallback - the interface callback method.
     */
    public ImageHelper(Activity activity, ImageView imageView,String url, int defaultImage,ILoad loadCompletedCallback)
    {
        this.activity = activity;
        this.imageView = imageView;
        this.url = url;
        this.defaultImageResource = defaultImage;
        loadInterface = loadCompletedCallback;
    }

    /**
     * Retirn the file of the image
     * @return file of the image
     */
    public File GetFile()
    {
        return  savedImage;
    }

    /**
     * Loads the image into the imageview.
     */
    public void Show()
    {
       // Glide ties the request to the activity's lifecycle. The placeholder shows until the URL
       // loads, and fitCenter scales the image to fit inside the view while keeping its aspect
       // ratio.
       Glide.with(activity).load(url).fitCenter().
               placeholder(defaultImageResource).
               listener(new RequestListener<String, GlideDrawable>() {
                   @Override
                   public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                       // Returning false leaves the failure to Glide's default handling. OnLoad is
                       // called only on success, never on failure.
                       return false;
                   }

                   @Override
                   public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                       // The callback is optional and is null from the four-argument constructor.
                       // Returning false lets Glide go on to set the image into the view.
                       if(loadInterface != null)   loadInterface.OnLoad();
                       return false;
                   }

               }).into(imageView);
    }

    private void ShowImageFromFile(File file)
    {
        Glide.with(activity).load(file).placeholder(defaultImageResource).into(imageView);
    }

    // The callback for the helper
    public interface ILoad
    {
        /**
         * Called when the image for the URL is ready to display.
         */
        void OnLoad();
    }
}
