/*
 * Switches a screen between its content and a loading view, and shows an error message; the caller
 * hands in all four views, and only their visibility and text change here.
 */
package hu.zalroro.corelibrary.support;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressbarHelper
{

    private View content;
    private View loadingView;
    private ProgressBar progressBar;
    private TextView errorText;

    public ProgressbarHelper(View c,View l, ProgressBar progressBar,TextView errText){
        content = c;
        loadingView = l;
        this.progressBar = progressBar;
        errorText = errText;
    }

    /**
     * Hiding the loading view leaves the progress bar's own visibility as it was, so it stays
     * visible inside the hidden loading view.
     */
    public  void ShowProgressbar(boolean show)
    {
        if(show)
        {
            content.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            content.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    public void SetErrorText(int resourceId){
        errorText.setText(resourceId);
        errorText.setVisibility(View.VISIBLE);
    }
}
