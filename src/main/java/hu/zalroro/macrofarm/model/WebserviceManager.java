/*
 * Wraps each remote JSON-RPC operation the app calls behind its own Java method, and every request
 * goes to Config.WEBSERVICE_URL. Each method follows the same path. It captures the full generic
 * result type with a Jackson TypeReference, builds a fresh JsonRpcRequest for one of the
 * method-name constants below, sets named parameters, and returns what execute deserializes. In
 * all but two methods, failures are caught as Throwable and handed to a MacrofarmExceptions
 * collector, and null comes back only if that collector does not throw. Calls share no state
 * except the lazily created singleton and, after a successful login, the response headers saved to
 * preferences.
 */
package hu.zalroro.macrofarm.model;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;

import hu.zalroro.corelibrary.jsonrpc.JsonRpcException;
import hu.zalroro.corelibrary.jsonrpc.JsonRpcRequest;
import hu.zalroro.macrofarm.model.data.ActualPhenologyData;
import hu.zalroro.macrofarm.model.data.AdCount;
import hu.zalroro.macrofarm.model.data.AdData;
import hu.zalroro.macrofarm.model.data.AreasData;
import hu.zalroro.macrofarm.model.data.CombinedSpecData;
import hu.zalroro.macrofarm.model.data.CommentsData;
import hu.zalroro.macrofarm.model.data.Content;
import hu.zalroro.macrofarm.model.data.FeedbackData;
import hu.zalroro.macrofarm.model.data.ForumTopicData;
import hu.zalroro.macrofarm.model.data.GpsFromEovData;
import hu.zalroro.macrofarm.model.data.HarmTypesList;
import hu.zalroro.macrofarm.model.data.HarmsDataWS;
import hu.zalroro.macrofarm.model.data.HarmsWS;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandPlantsData;
import hu.zalroro.macrofarm.model.data.MainTopicData;
import hu.zalroro.macrofarm.model.data.ObservationsData;
import hu.zalroro.macrofarm.model.data.PestDevStateData;
import hu.zalroro.macrofarm.model.data.PhenologyData;
import hu.zalroro.macrofarm.model.data.PlantDetailData;
import hu.zalroro.macrofarm.model.data.ProfilData;
import hu.zalroro.macrofarm.model.data.SearchData;
import hu.zalroro.macrofarm.model.data.SpecData;
import hu.zalroro.macrofarm.model.data.SpecTypeData;
import hu.zalroro.macrofarm.model.data.SprayingWS;
import hu.zalroro.macrofarm.model.data.WeatherMapsData;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;

/**
 * Has no instance fields, so methods never depend on one another's earlier calls. The public
 * constructor means a new object behaves the same as the shared one from GetInstance.
 */
public class WebserviceManager {

    /**
     * Filled on the first GetInstance call and reused afterwards. It is public and non-final, so
     * code outside this class can read or reassign it directly.
     */
    public static WebserviceManager instance;
    /**
     * Remote method names, passed as the second JsonRpcRequest argument. Under JSON-RPC the method
     * member selects what runs remotely, so each string must keep its exact spelling and case.
     */
    private static final String GetLands = "CombinedFields";
    private static final String GetAreas = "areasForFields";
    private static final String GetSpecs = "Specs";
    private static final String GetPlantData = "SpecTypeData";
    private static final String GetSpecType = "Spectype";
    private static final String GetHarms = "Harms";
    private static final String GetHarmsData = "HarmData";
    private static final String GetGpsFromEov = "EOVtoGPS";
    /**
     * UpdateLand and AddLand hold the same remote name. The two Java methods of those names differ
     * only in whether an id parameter is sent.
     */
    private static final String UpdateLand = "addOrUpdateLand";
    private static final String AddLand = "addOrUpdateLand";
    private static final String DeleteLand = "deleteLand";
    private static final String SearchForumWithString = "searchForumWithString";
    private static final String AddPlantForField = "addPlantForField";
    private static final String DeletePlantForField = "deletePlantForField";
    private static final String LogIn = "login";
    private static final String LogOut = "logout";
    private static final String Register = "register";
    private static final String GetProfil = "profile";
    private static final String SetProfiLe = "UpdateProfile";
    /**
     * Used by both ForgottenPassword and ForgotPw, which build the same single-parameter request.
     */
    private static final String ForgotPassword = "forgotPassword";
    private static final String ChangePassWord = "changePassword";
    private static final String DeleteProfile = "DeleteProfile";
    private static final String GetWeatherMaps = "getWeatherMaps";
    private static final String GetForumTopics = "getForumTopic";
    private static final String GetForumMainTopics = "getForumMainTopic";
    private static final String GetPostsFromTopic = "getPostsFromTopic";
    private static final String UpdateForumPost = "UpdateForumPost";
    private static final String DeleteForumPost = "deleteForumPost";
    private static final String AddForumPost = "AddForumPosts";
    private static final String AddForumTopic = "AddForumTopic";
    private static final String AddForumMainTopic = "addForumMainTopic";
    private static final String AddUserSprayingProtection = "add_user_spraying_protection";
    private static final String GetPhenology = "getPhenologyForSpeciesTypeid";
    private static final String GetUserSprayingProtection = "get_user_spraying_protection";
    private static final String DeleteUserSprayingProtection = "delete_user_spraying_protection";
    private static final String GetObservations = "getObservation";
    /**
     * UpdateObs and AddObs both send this name. AddObs leaves out the id key and otherwise sends
     * the same keys.
     */
    private static final String UpdateObservation = "AddUpdateObservation";
    private static final String DeleteObservation = "DeleteObservation";
    private static final String GetObservationType = "getObservationType";
    private static final String GetPestDevelopementStates = "getPestDevState";
    private static final String GetFeedbacks = "getFeedback";
    /**
     * UpdateFeedback and AddFeedback name the same remote method. Only the presence of the id
     * parameter separates an update from an add.
     */
    private static final String UpdateFeedback = "AddUpdateFeedback";
    private static final String AddFeedback = "AddUpdateFeedback";
    private static final String DeleteFeedback = "deleteFeedback";
    /**
     * Used only by SendPushId. Along with the token it carries the coordinates and a fixed
     * platform value.
     */
    private static final String ReportPush = "sendPushToken";
    private static final String GetFeedbackType = "getFeedbackType";
    private static final String AddAdvertCounts = "AddAdvertCount";
    private static final String GetUserSubtypes = "getUserSubtypes";
    private static final String GetContent = "getContent";
    private static final String GetAdData = "GetAds";
    private static final String GetSpeciesCombineDataForObservation = "GetSpeciesCombineDataForObservation";
    private static final String GetActualSpeciesPhenologyForLands = "GetActualSpeciesPhenologyForLands";

    /**
     * Empty. Every setting a request needs comes from Config or from the arguments of each call.
     */
    public WebserviceManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call
     * while the field stays set.
     */
    public static WebserviceManager GetInstance() {
        if (instance == null) {
            instance = new WebserviceManager();
        }
        return instance;
    }

    /**
     * Parameterless fetch of the combined field list. On success the deserialized list is
     * returned. On failure the Throwable goes to MacrofarmExceptions, and the caller sees null
     * only if ThrowIfNotEmpty returns without throwing.
     */
    public List<LandData> GetLands() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            // The anonymous TypeReference subclass keeps the List<LandData> type argument
            // available at runtime despite erasure. This lets execute receive the full
            // parameterized type instead of a raw List.
            Type typeReference = new TypeReference<List<LandData>>() {
            }.getType();
            // A new request object per call means parameters set by one method never carry over
            // into another.
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetLands);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            // AddException only records the failure. This call is the step that raises it to the
            // caller, which is why MacrofarmExceptions appears in the throws clause.
            ex.ThrowIfNotEmpty();
        }
        // Reached only when ThrowIfNotEmpty returns normally, so callers have to treat null as a
        // failed fetch rather than an empty list.
        return null;
    }

    /**
     * Parameterless fetch of the area list, deserialized as List<AreasData>. Failure handling is
     * the same as in GetLands.
     */
    public List<AreasData> GetAreasDatas() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<List<AreasData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetAreas);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of the species list as List<SpecData>. A failure yields null only if the
     * collector does not throw.
     */
    public List<SpecData> GetSpecDatas() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<List<SpecData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetSpecs);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of the species-type list as List<SpecTypeData>. It uses the same
     * catch-and-collect path as the other reads.
     */
    public List<SpecTypeData> GetSpecTypeData() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<List<SpecTypeData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetSpecType);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends x and y under the keys EOVX and EOVY and deserializes one GpsFromEovData object. Both
     * arguments are long, so any fractional part has to be dropped by the caller before the call.
     */
    public GpsFromEovData GetGps(long x, long y) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<GpsFromEovData>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetGpsFromEov);
            request.setParameter("EOVX", x);
            request.setParameter("EOVY", y);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Unlike most reads here, this returns a single HarmsWS wrapper object rather than a List. It
     * takes no parameters.
     */
    public HarmsWS GetHarmsList() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<HarmsWS>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetHarms);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * The id goes out under the key harm_Id, with that exact casing, and the reply is one
     * HarmsDataWS object.
     */
    public HarmsDataWS GetHarmsDataList(int id) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<HarmsDataWS>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetHarmsData);
            request.setParameter("harm_Id", id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends the whole land record to addOrUpdateLand, including the id that selects which land
     * changes. Plants is passed as a List<LandPlantsData> for the request to serialize, and Size
     * and AreaId travel as ints. Returns the Boolean the remote side answers.
     */
    public Boolean UpdateLand(double Lat, double Lon, String Name, int Size, int AreaId, List<LandPlantsData> Plants, int Id) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, UpdateLand);
            request.setParameter("lat", Lat);
            request.setParameter("lon", Lon);
            request.setParameter("name", Name);
            // Keys go out exactly as written. Here Size is capitalized, while the other land keys
            // are lower-case.
            request.setParameter("Size", Size);
            request.setParameter("areaid", AreaId);
            request.setParameter("plants", Plants);
            // This id is the only difference from AddLand, which builds an otherwise identical
            // request against the same remote name.
            request.setParameter("id", Id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Same remote name and same six keys as UpdateLand, without an id. Add and update are told
     * apart only by that missing key.
     */
    public Boolean AddLand(double Lat, double Lon, String Name, int Size, int AreaId, List<LandPlantsData> Plants) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, AddLand);
            request.setParameter("lat", Lat);
            request.setParameter("lon", Lon);
            request.setParameter("name", Name);
            request.setParameter("Size", Size);
            request.setParameter("areaid", AreaId);
            request.setParameter("plants", Plants);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * The id argument is sent under the key landId. The reply is deserialized as a Boolean.
     */
    public Boolean DeleteLandWS(int id) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, DeleteLand);
            request.setParameter("landId", id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Text goes out under the key String, and expert goes out as isexpert as an int, not a
     * boolean. The result is one SearchData object, not a list.
     */
    public SearchData GetSearchResults(String Text, int expert) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<SearchData>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, SearchForumWithString);
            request.setParameter("String", Text);
            request.setParameter("isexpert", expert);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * fieldId is sent as areaid, PlantType as speciesid and plantId as speciesGroopid.
     */
    public Boolean AddPlantForFieldWS(int fieldId, int PlantType, int plantId) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, AddPlantForField);
            request.setParameter("areaid", fieldId);
            request.setParameter("speciesid", PlantType);
            request.setParameter("speciesGroopid", plantId);
            // Returns the Boolean answer. It takes the same collector path as the other writes
            // when the request fails.
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Here plantId is sent as plantid, not as speciesGroopid the way the add call sends it.
     */
    public Boolean DeletePlantForFieldWS(int fieldId, int plantId) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, DeletePlantForField);
            request.setParameter("areaid", fieldId);
            request.setParameter("plantid", plantId);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Id is sent as type_id to SpecTypeData, and the reply is one PlantDetailData object.
     */
    public PlantDetailData getPlantData(int Id) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<PlantDetailData>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetPlantData);
            request.setParameter("type_id", Id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless request for the current profile, deserialized as a single ProfilData.
     */
    public ProfilData GetProfil() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<ProfilData>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetProfil);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends only the email to forgotPassword and returns the Boolean reply. Failures go through
     * the usual collector.
     */
    public Boolean ForgottenPassword(String email) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, ForgotPassword);
            request.setParameter("email", email);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * expert and UserType use 0 to mean not given. In that case each key is still set, with a null
     * value. For example, UserType 3 sends user_sub_type_id 3, while UserType 0 sends
     * user_sub_type_id null.
     */
    public Boolean Registration(String email, String pass, int expert, String name, int UserType) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, Register);
            request.setParameter("email", email);
            request.setParameter("password", pass);
            request.setParameter("name", name);
            // Both branches call setParameter, so expert_identifier is set on every registration,
            // as null when expert is 0.
            if (expert != 0) {
                request.setParameter("expert_identifier", expert);
            } else {
                request.setParameter("expert_identifier", null);
            }
            // Same zero-to-null rule as expert. Any non-zero UserType, including a negative one,
            // is sent unchanged.
            if (UserType != 0) {
                request.setParameter("user_sub_type_id", UserType);
            } else {
                request.setParameter("user_sub_type_id", null);
            }
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends email and password. When the reply is true, copies the request's headers into
     * preferences under HeaderCache through PreferenceManager, using the given Context. A false
     * reply returns false and leaves the cache untouched.
     */
    public Boolean Login(String email, String pass, Context Context) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, LogIn);
            request.setParameter("email", email);
            request.setParameter("password", pass);
            Boolean Result = request.execute(typeReference);
            // Result is a Boolean, so this test unboxes it. A null reply would throw
            // NullPointerException here, and the Throwable catch would then hand it to the
            // collector.
            if (Result) {
                // GetHeaders is read after execute, so the headers held by the request once the
                // exchange has finished are what gets stored.
                PreferenceManager.GetInstance(Context).SetStringList(request.GetHeaders(), "HeaderCache");
            }
            return Result;

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Builds the same forgotPassword request, with only the email key, as ForgottenPassword does,
     * and returns its Boolean reply.
     */
    public Boolean ForgotPw(String email, Context Context) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, ForgotPassword);
            request.setParameter("email", email);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Registers a push token together with a position. It has no try/catch, so JsonRpcException,
     * JSONException and IOException reach the caller directly instead of through
     * MacrofarmExceptions.
     */
    public Boolean SendPushId(String Id, double lat, double lon) throws JsonRpcException, JSONException, IOException {

        Type typeReference = new TypeReference<Boolean>() {
        }.getType();
        JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, ReportPush);
        request.setParameter("token", Id);
        // The platform value is a constant here, not an argument, so every call sends 1.
        request.setParameter("platform", 1);
        // These keys are capitalized as Lat and Lon, while the land calls send lowercase lat and
        // lon.
        request.setParameter("Lat", lat);
        request.setParameter("Lon", lon);
        return request.execute(typeReference);
    }

    /**
     * A hirdetés adathoz szolgáltat számokat.
     */
    public Boolean AddAdvertCount(List<AdCount> datas) throws JsonRpcException, JSONException, IOException {

        Type typeReference = new TypeReference<Boolean>() {
        }.getType();
        // Like SendPushId, this runs without try/catch, so the three declared exceptions propagate
        // unchanged. The whole list is sent under the single key counts.
        JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, AddAdvertCounts);
        request.setParameter("counts", datas);
        return request.execute(typeReference);

    }

    /**
     * Updates password, email, name and four notification settings in one call. The new password
     * goes out as newpassword in lower case, whereas ChangePassword sends newPassword. Keys are
     * case-sensitive strings, so the two methods are not interchangeable.
     */
    public Boolean SetProfil(String oldPass, String newPass, String Email, int Warning, int Forecast, String Name, int pushForecast, int pushWarning) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, SetProfiLe);
            request.setParameter("oldPassword", oldPass);
            request.setParameter("newpassword", newPass);
            request.setParameter("email", Email);
            // Warning and Forecast are sent as plain ints, with no zero-to-null mapping as in
            // Registration.
            request.setParameter("warning", Warning);
            request.setParameter("forecast", Forecast);
            request.setParameter("name", Name);
            // The argument order does not match the key order: pushWarning goes to warning_level_push
            // and pushForecast to forecast_level_push.
            request.setParameter("warning_level_push", pushWarning);
            request.setParameter("forecast_level_push", pushForecast);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends only the old and new passwords, under oldPassword and newPassword. The reply is the
     * Boolean from the remote side.
     */
    public Boolean ChangePassword(String oldPass, String newPass) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, ChangePassWord);
            request.setParameter("oldPassword", oldPass);
            request.setParameter("newPassword", newPass);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless. It only sends the request and does not touch the HeaderCache preference that
     * Login fills.
     */
    public Boolean Logout() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, LogOut);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless request. Like Logout, it changes nothing stored locally.
     */
    public Boolean DeleteProfil() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, DeleteProfile);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch that returns one WeatherMapsData object rather than a list.
     */
    public WeatherMapsData GetWeatherMapss() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<WeatherMapsData>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetWeatherMaps);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * MainId goes out as MainTopicId, the same key AddTopic uses to place a new topic under a main
     * topic.
     */
    public List<ForumTopicData> GetForumTopic(int MainId) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<ForumTopicData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetForumTopics);
            request.setParameter("MainTopicId", MainId);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of the top-level forum topics as List<MainTopicData>.
     */
    public List<MainTopicData> GetMainTopic() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<MainTopicData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetForumMainTopics);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * The id is sent as TopicId, so it must be a topic id. The reply is the list of posts in that
     * topic as CommentsData.
     */
    public List<CommentsData> GetComments(int id) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<CommentsData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetPostsFromTopic);
            request.setParameter("TopicId", id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * The id selects the post through post_id, and Msg is sent as newmessage.
     */
    public Boolean UpdatePost(int id, String Msg) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, UpdateForumPost);
            request.setParameter("post_id", id);
            request.setParameter("newmessage", Msg);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends only post_id, the same key UpdatePost uses to select a post.
     */
    public Boolean DeletePost(int id) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, DeleteForumPost);
            request.setParameter("post_id", id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * The id is the topic id, sent as TopicId, and IdRep is sent as repliedid. Because IdRep is an
     * int with no null branch, every call sends repliedid with some numeric value.
     */
    public Boolean AddPost(int id, String Message, int IdRep) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, AddForumPost);
            request.setParameter("TopicId", id);
            request.setParameter("mesage", Message);
            request.setParameter("repliedid", IdRep);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * The id places the topic under a main topic. IsExpert is sent under the key featured, and
     * Message under mesage, the same message key AddPost uses. Setting keys in a different order
     * from the signature does not matter, since each is named.
     */
    public Boolean AddTopic(int id, String Name, String Message, int IsExpert) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, AddForumTopic);
            request.setParameter("MainTopicId", id);
            request.setParameter("name", Name);
            request.setParameter("featured", IsExpert);
            request.setParameter("mesage", Message);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends only the name of the new main topic and returns the Boolean reply.
     */
    public Boolean AddMainTopic(String Name) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, AddForumMainTopic);
            request.setParameter("name", Name);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends one spraying entry for a land and species. Harms is an int array passed whole under
     * harm_id. Start, End and Rem are strings passed through unchanged, so the date format is up
     * to the caller.
     */
    public Boolean AddSpraying(int Land_Id, int SpectId, int[] Harms, String Start, String End, String Rem) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, AddUserSprayingProtection);
            request.setParameter("land_id", Land_Id);
            request.setParameter("specoes_id", SpectId);
            request.setParameter("harm_id", Harms);
            request.setParameter("start_date", Start);
            request.setParameter("end_date", End);
            request.setParameter("remark", Rem);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of the saved spraying entries as List<SprayingWS>.
     */
    public List<SprayingWS> GetSpraying() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<List<SprayingWS>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetUserSprayingProtection);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends the entry id under id to delete_user_spraying_protection.
     */
    public Boolean DeleteSpraying(int id) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, DeleteUserSprayingProtection);
            request.setParameter("id", id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of observations as List<ObservationsData>.
     */
    public List<ObservationsData> GetObservationsList() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<ObservationsData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetObservations);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Id selects the observation. speciesId is sent as species_id and phenologyId as
     * species_phenology_id. date, phenologyStartDate and firstAppearanceDate become
     * observation_date, phenology_start_date and first_appearance_date.
     */
    public Boolean UpdateObs(int Id, int speciesId, int phenologyId, int harm, String date, String phenologyStartDate, String firstAppearanceDate, int severity, int observationType, int trap, int state, String gpsLatitude, String gpsLongitude, int isVke) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, UpdateObservation);
            request.setParameter("id", Id);
            request.setParameter("species_id", speciesId);
            request.setParameter("species_phenology_id", phenologyId);
            request.setParameter("harm_id", harm);
            request.setParameter("observation_date", date);
            request.setParameter("phenology_start_date", phenologyStartDate);
            request.setParameter("first_appearance_date", firstAppearanceDate);
            request.setParameter("severity", severity);
            request.setParameter("observation_type_id", observationType);
            // Every int is sent as is, so an unset value such as 0 for trap or state reaches the
            // server as 0, not null.
            request.setParameter("trap_count", trap);
            request.setParameter("pest_development_state_id", state);
            // Coordinates are strings here, unlike the double lat and lon of the land and push
            // calls.
            request.setParameter("gps_latitude", gpsLatitude);
            request.setParameter("gps_longitude", gpsLongitude);
            request.setParameter("is_vke", isVke);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Same remote method and keys as UpdateObs, minus id. The two key lists need to stay in step,
     * or add and update will send different request shapes.
     */
    public Boolean AddObs(int speciesId, int phenologyId, int harm, String date, String phenologyStartDate, String firstAppearanceDate, int severity, int observationType, int trap, int state, String gpsLatitude, String gpsLongitude, int isVke) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, UpdateObservation);
            request.setParameter("species_id", speciesId);
            request.setParameter("species_phenology_id", phenologyId);
            request.setParameter("harm_id", harm);
            request.setParameter("observation_date", date);
            request.setParameter("phenology_start_date", phenologyStartDate);
            request.setParameter("first_appearance_date", firstAppearanceDate);
            request.setParameter("severity", severity);
            request.setParameter("observation_type_id", observationType);
            request.setParameter("trap_count", trap);
            request.setParameter("pest_development_state_id", state);
            request.setParameter("gps_latitude", gpsLatitude);
            request.setParameter("gps_longitude", gpsLongitude);
            request.setParameter("is_vke", isVke);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Id is sent as id to getPhenologyForSpeciesTypeid, and the reply is a List<PhenologyData>.
     */
    public List<PhenologyData> getPhenologyData(int Id) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<PhenologyData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetPhenology);
            request.setParameter("id", Id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends only id to DeleteObservation. UpdateObs uses the same key to select an observation.
     */
    public Boolean DeleteObs(int Id) throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, DeleteObservation);
            request.setParameter("id", Id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Deserializes into HarmTypesList elements, the same element type GetFeedTypes and
     * GetUserSubTypes use, so a change to that class affects all three replies.
     */
    public List<HarmTypesList> GetObsTypes() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<HarmTypesList>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetObservationType);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of feedback types, also read as HarmTypesList elements.
     */
    public List<HarmTypesList> GetFeedTypes() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<HarmTypesList>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetFeedbackType);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of pest development states. Their ids are what UpdateObs and AddObs send
     * as pest_development_state_id.
     */
    public List<PestDevStateData> GetPestDevStates() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<PestDevStateData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetPestDevelopementStates);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of feedback entries as List<FeedbackData>.
     */
    public List<FeedbackData> GetFeedback() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<FeedbackData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetFeedbacks);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * harmId is sent as harm_id and typeId as feedback_type_id. Date becomes feedback_date. id
     * selects the entry.
     */
    public Boolean UpdateFeed(int harmId, int typeId, String Date, String gpsLatitude, String gpsLongitude, String firstAppearanceDate, int id) throws MacrofarmExceptions, JsonRpcException, JSONException, IOException {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, UpdateFeedback);
            request.setParameter("harm_id", harmId);
            request.setParameter("feedback_type_id", typeId);
            request.setParameter("feedback_date", Date);
            request.setParameter("gps_latitude", gpsLatitude);
            request.setParameter("gps_longitude", gpsLongitude);
            request.setParameter("first_appearance_date", firstAppearanceDate);
            // Set last. AddFeed builds the identical request without this key.
            request.setParameter("id", id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Same remote method and same six keys as UpdateFeed. Leaving out id is the only difference.
     */
    public Boolean AddFeed(int harmId, int typeId, String Date, String gpsLatitude, String gpsLongitude, String firstAppearanceDate) throws MacrofarmExceptions, JsonRpcException, JSONException, IOException {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, AddFeedback);
            request.setParameter("harm_id", harmId);
            request.setParameter("feedback_type_id", typeId);
            request.setParameter("feedback_date", Date);
            request.setParameter("gps_latitude", gpsLatitude);
            request.setParameter("gps_longitude", gpsLongitude);
            request.setParameter("first_appearance_date", firstAppearanceDate);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Sends only id to deleteFeedback and returns the Boolean reply.
     */
    public Boolean DeleteFeed(int id) throws MacrofarmExceptions, JsonRpcException, JSONException, IOException {
        try {

            Type typeReference = new TypeReference<Boolean>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, DeleteFeedback);
            request.setParameter("id", id);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of user subtypes, read into the shared HarmTypesList element type.
     */
    public List<HarmTypesList> GetUserSubTypes() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<HarmTypesList>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetUserSubtypes);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch that returns one Content object.
     */
    public Content GetContent() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<Content>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetContent);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of combined species data used for observations, as
     * List<CombinedSpecData>.
     */
    public List<CombinedSpecData> getSpeciesCombineDataForObservation() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<CombinedSpecData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetSpeciesCombineDataForObservation);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch of advertisement entries as List<AdData>. Their counts are reported
     * separately through AddAdvertCount.
     */
    public List<AdData> GetAdDatas() throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<AdData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetAdData);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }

    /**
     * Parameterless fetch through GetActualSpeciesPhenologyForLands, returning ActualPhenologyData
     * entries and using the same catch-and-collect path as the other reads.
     */
    public List<ActualPhenologyData> GetPhenologyForLandPlants()throws JsonRpcException, JSONException, IOException, MacrofarmExceptions {
        try {
            Type typeReference = new TypeReference<List<ActualPhenologyData>>() {
            }.getType();
            JsonRpcRequest request = new JsonRpcRequest(Config.WEBSERVICE_URL, GetActualSpeciesPhenologyForLands);
            return request.execute(typeReference);

        } catch (Throwable t) {
            MacrofarmExceptions ex = new MacrofarmExceptions();
            ex.AddException(t);
            ex.ThrowIfNotEmpty();
        }
        return null;
    }
}
