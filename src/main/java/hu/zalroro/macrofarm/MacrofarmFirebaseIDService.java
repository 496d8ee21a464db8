package hu.zalroro.macrofarm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import hu.zalroro.corelibrary.jsonrpc.JsonRpcException;
import hu.zalroro.macrofarm.model.LoginManager;
import hu.zalroro.macrofarm.model.WebserviceManager;

import java.io.IOException;

import org.json.JSONException;

public class MacrofarmFirebaseIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // The token is saved locally before it is sent, so it is kept even when the upload fails.
        LoginManager.GetInstance(getApplicationContext()).SetToken(refreshedToken,getApplicationContext());

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Errors are only printed. The token is not retried here.
     */
    private void sendRegistrationToServer(String token) {
        try {
                // The token is sent with both numeric arguments set to zero.
                WebserviceManager.GetInstance().SendPushId(token,0d,0d);
        } catch (JsonRpcException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
