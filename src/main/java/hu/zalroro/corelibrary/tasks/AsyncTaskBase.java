/*
 * Wraps AsyncTask so that subclasses write a no-argument background step and a result handler.
 * Checked exceptions from the background step are kept and handed to the handler on the main
 * thread. The handler is skipped when the owning activity is finishing or the fragment is not
 * visible. A subclass's handleResult must call throwExceptions or getException, or onPostExecute
 * throws afterwards.
 */
package hu.zalroro.corelibrary.tasks;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

public abstract class AsyncTaskBase<Result> extends AsyncTask<Void, Void, Result>{
    private Activity mActivity;
    private Fragment mFragment;
    private Throwable mException;

    private boolean mExceptionsHandled;

    /**
     * Prefers the activity; with only a fragment set, returns the activity that fragment is
     * attached to.
     */
    public Context GetContext(){
        if(mActivity != null){
            return mActivity;
        }
        return mFragment.getActivity();
    }

    public AsyncTaskBase(Activity act) {
        mActivity = act;
    }

    public AsyncTaskBase(Fragment frg) {
        mFragment = frg;
    }

    /**
     * Passing true leaves both the activity and the fragment unset, so onPostExecute never skips
     * the handler.
     */
    public AsyncTaskBase(boolean iKnowWhatImDoing) {
        if (!iKnowWhatImDoing)
            throw new RuntimeException("You must always pass true to this contructor, " +
                    "to indicate that you are sure not to associate this AsyncTask with an Activity or Fragment");
    }

    @Override
    protected final Result doInBackground(final Void... params) {
        try {
            return doInBackground();
        } catch (Throwable t) {
            // Unchecked exceptions are rethrown on the background thread; only checked ones are
            // stored, and the result then becomes null.
            if (t instanceof RuntimeException)
                throw (RuntimeException) t; //NOSONAR - we only reach this point after proving that the instanceof is true.
            mException = t;
        }
        return null;
    }

    /**
     * process the result and display it. Note: The activity or fragment is also checked,
     * nothing happens when the activity is finishing or the fragment is not visible.
     */
    @Override
    public final void onPostExecute(final Result result) {
        if (mActivity != null && mActivity.isFinishing())
            return;
        if (mFragment != null && !mFragment.isVisible())
            return;
        try {
            handleResult(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when the handler ran; an IOException from the handler is printed and still
        // leads to this check.
        if(!mExceptionsHandled) throw new RuntimeException("The throwExceptions method must be called in handleResult, to handle possible exceptions occurred in doInBackground()!");
    }

    public abstract Result doInBackground() throws Throwable;

    public abstract void handleResult(Result result) throws IOException;

    protected final Throwable getException() {
        mExceptionsHandled = true;
        return mException;
    }

    public void throwExceptions() throws Throwable {
        final Throwable t = getException();
        if (t != null)
            throw t;
    }
}
