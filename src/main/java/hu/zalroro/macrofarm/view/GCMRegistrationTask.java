/*
 * Registers this device for push messages by sending the Firebase instance token with a latitude
 * and longitude to the web service, on the background half of the base task. doInBackground
 * catches and prints the three checked failures the send can raise, so those never reach the base
 * task's stored exception. throwExceptions rethrows only an IOException, JsonRpcException or
 * JSONException that the base task holds, and handleResult prints whatever it rethrows.
 */
package hu.zalroro.macrofarm.view;

import com.google.firebase.iid.FirebaseInstanceId;

import hu.zalroro.corelibrary.jsonrpc.JsonRpcException;
import hu.zalroro.corelibrary.tasks.AsyncTaskBase;
import hu.zalroro.macrofarm.MacrofarmApplication;
import hu.zalroro.macrofarm.model.WebserviceManager;
import hu.zalroro.macrofarm.view.activity.MainActivity;

import java.io.IOException;

import org.json.JSONException;

public class GCMRegistrationTask extends AsyncTaskBase<Void>
{
	MainActivity activity;
	double Lat, Long;

	public GCMRegistrationTask(MainActivity activity, double Lat, double Long)
	{
		super(activity);
		this.activity = activity;
		this.Lat = Lat;
		this.Long = Long;
	}

	@Override
	public Void doInBackground() throws Throwable
	{
		MacrofarmApplication.getContext();
		try
		{
			// getToken can return null when no token has been issued yet, and SendPushId is then
			// called with a null id.
			WebserviceManager.GetInstance().SendPushId(FirebaseInstanceId.getInstance().getToken(), Lat, Long);
		}
		catch (JsonRpcException e)
		{
			e.printStackTrace();
		}

		// Catch IOException and JSONException
		catch (IOException e)
		{
			e.printStackTrace();
		}

		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void handleResult(Void result)
	{

		try
		{
			throwExceptions();
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void throwExceptions() throws Throwable
	{
		Throwable exception = getException();
		if (exception != null)
		{
			// Any other stored throwable, such as a RuntimeException, matches no branch and is not
			// rethrown.
			if (exception instanceof IOException)
			{
				throw (IOException) exception;
			}
			else if (exception instanceof JsonRpcException)
			{
				throw (JsonRpcException) exception;
			} else if (exception instanceof JSONException)
			{
				throw (JSONException) exception;
			}
		}
	}
}
