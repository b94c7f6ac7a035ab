/*
 * Gives static access to the app's REST calls, made with Retrofit. Three lazily built RestAdapters
 * take their endpoints from the ServerUrls value stored in PreferenceHelper: a main adapter, a
 * second whose client is constructed with false, and one for the marker-linker host. Each nested
 * WS class caches its Retrofit service in a static field and rebuilds it when that field or the
 * adapter it checks is null. As a result, resetCurrentProvider, called by changeServerURLTo, makes
 * the next call target the newly chosen server. The class also holds a weak reference to the
 * current BaseActivity so onNoConnectionDetected can show an alert on it.
 */
package com.garrino.snapschool.data;

import com.garrino.snapschool.activities.BaseActivity;
import com.garrino.snapschool.data.model.ws.params.ChangePasswordWSParams;
import com.garrino.snapschool.data.model.ws.params.DutyWSParams;
import com.garrino.snapschool.data.model.ws.params.GcmWSParams;
import com.garrino.snapschool.data.model.ws.params.ProductValidationWSParams;
import com.garrino.snapschool.data.model.ws.params.SearchDutyWSParams;
import com.garrino.snapschool.data.model.ws.params.UserFacebookWSParams;
import com.garrino.snapschool.data.model.ws.params.UserFilterParam;
import com.garrino.snapschool.data.model.ws.params.UserFriendWSParams;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutiesForImageWsResponse;
import com.garrino.snapschool.data.model.ws.response.DutyListWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyResponseWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyWSResponse;
import com.garrino.snapschool.data.model.ws.response.FriendsWSResponse;
import com.garrino.snapschool.data.model.ws.response.ImageIdWsResponse;
import com.garrino.snapschool.data.model.ws.response.LocalesWSResponse;
import com.garrino.snapschool.data.model.ws.response.LoginWSResponse;
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;
import com.garrino.snapschool.data.model.ws.response.ProductValidationWSResponse;
import com.garrino.snapschool.data.model.ws.response.ProductsWSResponse;
import com.garrino.snapschool.data.model.ws.response.StatsWSResponse;
import com.garrino.snapschool.data.model.ws.response.StudyWSResponse;
import com.garrino.snapschool.data.model.ws.response.SubjectWSResponse;
import com.garrino.snapschool.data.model.ws.response.UserProfileWSResponse;
import com.garrino.snapschool.data.wsRetrofit.DataWebService;
import com.garrino.snapschool.data.wsRetrofit.DutyResponseWebService;
import com.garrino.snapschool.data.wsRetrofit.DutyWebService;
import com.garrino.snapschool.data.wsRetrofit.LeaderboardWebService;
import com.garrino.snapschool.data.wsRetrofit.MarkerLinkerWebService;
import com.garrino.snapschool.data.wsRetrofit.NotificationWebService;
import com.garrino.snapschool.data.wsRetrofit.ProductWebService;
import com.garrino.snapschool.data.wsRetrofit.UserWebService;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.utils.ConnectivityAwareUrlClient;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

import rx.Observable;

public class DataProvider {

    /**
     * Sent as the version argument on most user, duty and response calls. Some calls do not
     * receive it, for example createUser, changePassword and postDutyResponse.
     */
    public static final String VERSION_WS = "3.0.0";
    /**
     * Platform identifier sent with every getImagesByMarker request.
     */
    private static final String MARKER_LINKER_PLATFORM_ID = "snapschool";

    /**
     * Service caches: each is filled by its nested class's getter and set back to null by
     * resetCurrentProvider.
     */
    private static DataWebService dataWebService;
    private static DutyWebService dutyWebService;
    private static DutyResponseWebService dutyResponseWebService;
    private static LeaderboardWebService leaderboardWebService;
    private static UserWebService userWebService;
    private static ProductWebService productWebService;
    private static NotificationWebService notificationWebService;
    private static MarkerLinkerWebService markerLinkerWebService;
    /**
     * Built on first use by the matching get*RestAdapter method; a null value means the adapter is
     * rebuilt on the next access.
     */
    private static RestAdapter restAdapter;
    private static RestAdapter restAdapterNoLocale;
    private static RestAdapter markerLinkerRestAdapter;

    /**
     * Main API base URLs that ServerUrls.getUrl returns for Prod, PreProd and Test.
     */
    private static final String prodUrl = "https://ws2.edu-api.example";
    private static final String preProdUrl = "https://ws-preprod.edu-api.example";
    private static final String testUrl = "http://test.agency-dev.example";

    /**
     * Marker-linker base URLs that ServerUrls.getMarkerLinkerUrl returns for the same three
     * environments.
     */
    private static final String markerLinkerProdUrl = "https://api.tag-links.example";
    private static final String markerLinkerPreProdUrl = "https://preprod.tag-links.example";
    private static final String markerLinkerTestUrl = "https://staging.tag-links.example";
    /**
     * Holds the last registered activity weakly, so this static field does not keep it from being
     * garbage collected; get() may therefore return null.
     */
    private static WeakReference<BaseActivity> activityWeakReference;

    /**
     * Clears the three adapters and every cached service, so each getter builds new ones, on the
     * stored server, on its next call.
     */
    public static void resetCurrentProvider() {
        restAdapter = null;
        restAdapterNoLocale = null;
        markerLinkerRestAdapter = null;
        dutyWebService = null;
        dutyResponseWebService = null;
        userWebService = null;
        dataWebService = null;
        leaderboardWebService = null;
        productWebService = null;
        notificationWebService = null;
        markerLinkerWebService = null;
    }

    /**
     * Builds restAdapter only while it is null, so the endpoint is read from preferences once per
     * reset.
     */
    private static RestAdapter getRestAdapter() {
        if (restAdapter == null) {
            buildRestAdapter();
        }

        return restAdapter;
    }

    private static RestAdapter getRestAdapterNoLocale() {
        if (restAdapterNoLocale == null) {
            buildRestAdapterNoLocale();
        }

        return restAdapterNoLocale;
    }

    private static RestAdapter getMarkerLinkerRestAdapter() {
        if (markerLinkerRestAdapter == null) {
            buildMarkerLinkerRestAdapter();
        }

        return markerLinkerRestAdapter;
    }

    private static void buildRestAdapter() {
        // The endpoint depends on the stored ServerUrls value; for example, PreProd gives
        // preProdUrl.
        String url = PreferenceHelper.getDebugServerUrl().getUrl();

        restAdapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setClient(new ConnectivityAwareUrlClient())
                .build();
    }

    private static void buildRestAdapterNoLocale() {
        String url = PreferenceHelper.getDebugServerUrl().getUrl();

        restAdapterNoLocale = new RestAdapter.Builder()
                .setEndpoint(url)
                .setClient(new ConnectivityAwareUrlClient(false))
                .build();
    }

    private static void buildMarkerLinkerRestAdapter() {
        // Uses getMarkerLinkerUrl of the stored value, so Local points both the main and
        // marker-linker adapters at localUrl.
        String url = PreferenceHelper.getDebugServerUrl().getMarkerLinkerUrl();

        markerLinkerRestAdapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setClient(new ConnectivityAwareUrlClient())
                .build();
    }

    public static class DataWS {

        private static DataWebService getDataWebService() {
            // Also rebuilds when restAdapter is null, which is the case after a reset, so a
            // service created against the previous endpoint is not reused.
            if (dataWebService == null || restAdapter == null) {
                dataWebService = getRestAdapter().create(DataWebService.class);
            }
            return dataWebService;
        }

        public static Observable<LocalesWSResponse> listLocales() {
            return getDataWebService().listLocales();
        }

        public static Observable<StudyWSResponse> listStudy(String studySlug) {
            return getDataWebService().listStudy(studySlug);
        }

        public static Observable<SubjectWSResponse> listSubject(String levelSlug) {
            return getDataWebService().listSubject(levelSlug);
        }

        public static Observable<StatsWSResponse> getTutorialStats() {
            return getDataWebService().getTutorialStats();
        }
    }

    public static class UserWS {

        private static UserWebService getUserWebService() {
            if (userWebService == null || restAdapter == null) {
                userWebService = getRestAdapter().create(UserWebService.class);
            }
            return userWebService;
        }

        public static void createUser(UserWSParams userWSParams, Callback<BaseWSResponse> callback) {
            getUserWebService().createUser(userWSParams, callback);
        }

        public static void createUserFacebook(UserWSParams userWSParams, Callback<BaseWSResponse> callback) {
            getUserWebService().createUserFacebook(userWSParams, callback);
        }

        /**
         * Passes VERSION_WS; the Facebook login variant below does not.
         */
        public static Observable<LoginWSResponse> loginUser(UserWSParams userWSParams) {
            return getUserWebService().login(VERSION_WS, userWSParams);
        }

        public static Observable<LoginWSResponse> loginUserWithFacebook(UserFacebookWSParams userWSParams) {
            return getUserWebService().loginFacebook(userWSParams);
        }

        /**
         * Reads the access token from PreferenceHelper at call time. The outcome is not reported
         * to the caller, because both callback branches do nothing.
         */
        public static void logout() {
            getUserWebService().logout(PreferenceHelper.getAccessToken(), new Callback<BaseWSResponse>() {
                @Override
                public void success(BaseWSResponse baseWSResponse, Response response) {
                    // Nothing to do here
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }

        public static Observable<UserProfileWSResponse> getUserProfile() {
            return getUserWebService().getUserProfile(VERSION_WS);
        }

        public static Observable<BaseWSResponse> updateUserProfile(UserWSParams userWSParams) {
            return getUserWebService().updateUserProfile(VERSION_WS, userWSParams);
        }

        public static Observable<LoginWSResponse> changePassword(ChangePasswordWSParams changePasswordInfo) {
            return getUserWebService().changePassword(changePasswordInfo);
        }

        public static Observable<FriendsWSResponse> getFriends(int limit, int offset) {
            // The filter is a JSON string that Gson serialises from a UserFilterParam with
            // relation ANY and no search text; searchFriend instead uses a null relation and the
            // search text.
            String filter = new Gson().toJson(new UserFilterParam(UserFilterParam.RelationType.ANY, null));
            return getUserWebService().getFriends(VERSION_WS, filter, limit, offset);
        }

        public static void addFriend(UserFriendWSParams params, Callback<BaseWSResponse> callback) {
            getUserWebService().addFriend(params, callback);
        }

        public static void removeFriend(int friendId, Callback<BaseWSResponse> callback) {
            getUserWebService().removeFriend(friendId, callback);
        }

        public static void searchFriend(String search, int limit, int offset, Callback<FriendsWSResponse> callback) {
            String filter = new Gson().toJson(new UserFilterParam(null, search));
            getUserWebService().searchFriends(VERSION_WS, filter, limit, offset, callback);
        }

        public static Observable<BaseWSResponse> retrievePassword(UserWSParams userPayload) {
            return getUserWebService().retrievePassword(userPayload);
        }
    }

    public static class DutyWS {

        private static DutyWebService getDutyWebService() {
            if (dutyWebService == null || restAdapter == null) {
                dutyWebService = getRestAdapter().create(DutyWebService.class);
            }
            return dutyWebService;
        }

        public static void listAllDuties(int limit, int offset, Callback<DutyListWSResponse> callback) {
            getDutyWebService().listAllDuties(VERSION_WS, limit, offset, callback);
        }

        public static void listUserDuties(int limit, int offset, Callback<DutyListWSResponse> callback) {
            // The filter is a fixed JSON literal selecting the current user ("me") as author;
            // listAllFavoriteDuties uses the same shape with "favorite".
            getDutyWebService().listUserDuties(VERSION_WS, "{\"user\":{\"id\":\"me\", \"filter\":\"author\"}}", limit, offset, callback);
        }

        public static void listAllFavoriteDuties(Callback<DutyListWSResponse> callback) {
            getDutyWebService().listAllFavoriteDuties(VERSION_WS, "{\"user\":{\"id\":\"me\", \"filter\":\"favorite\"}}", callback);
        }

        public static void listUserRespondedDuties(int limit, int offset, Callback<DutyListWSResponse> callback) {
            getDutyWebService().listUserRespondedDuties(limit, offset, callback);
        }

        public static Observable<BaseWSResponse> preValidateDuty(DutyWSParams dutyParams) { return getDutyWebService().preValidateDuty(dutyParams); }

        /**
         * Returns the parsed response directly rather than an Observable, so the request runs
         * synchronously on the calling thread and cannot be made on Android's main thread.
         */
        public static PostDutyOrResponseWSResponse postDuty(MultipartTypedOutput body) {
            return getDutyWebService().postDuty(VERSION_WS, body);
        }

        public static void reportExam(int examId, TypedString body, Callback<BaseWSResponse> callback) {
            getDutyWebService().reportExam(examId, body, callback);
        }

        public static Observable<PostDutyOrResponseWSResponse> editDuty(int dutyId, MultipartTypedOutput body) {
            return getDutyWebService().editDuty(VERSION_WS, dutyId, body);
        }

        /**
         * Synchronous counterpart of editDuty with the same arguments.
         */
        public static PostDutyOrResponseWSResponse editDutyImmediate(int dutyId, MultipartTypedOutput body) {
            return getDutyWebService().editDutyImmediate(VERSION_WS, dutyId, body);
        }

        public static void closeDuty(int dutyId, TypedString body, Callback<BaseWSResponse> callback) {
            getDutyWebService().closeDuty(dutyId, body, callback);
        }

        public static void search(int limit, int offset, SearchDutyWSParams searchExamWSParams, Callback<DutyListWSResponse> callback) {
            // The search parameters are sent as a single Gson-serialised JSON string.
            getDutyWebService().search(VERSION_WS, limit, offset, new Gson().toJson(searchExamWSParams), callback);
        }

        public static void favorite(int dutyId, Callback<BaseWSResponse> callback) {
            // Passes an empty string as the service's second argument.
            getDutyWebService().favorite(dutyId, "", callback);
        }

        public static void deleteDuty(int dutyId, Callback<BaseWSResponse> callback) {
            getDutyWebService().deleteDuty(VERSION_WS, dutyId, callback);
        }

        public static void unFavorite(int dutyId, Callback<BaseWSResponse> callback) {
            getDutyWebService().unFavorite(dutyId, callback);
        }

        public static Observable<DutiesForImageWsResponse> getDutiesByImageId(String imageId) {
            // Builds the filter by string concatenation and inserts imageId without quotes; for
            // example, "42" gives {"imageId":42}.
            return getDutyWebService().getDutiesByImageId(VERSION_WS, "{\"imageId\":" + imageId + "}");
        }
    }

    public static class DutyResponseWS {

        /**
         * Created from the adapter returned by getRestAdapterNoLocale, unlike the other services
         * in this file.
         */
        private static DutyResponseWebService getDutyResponseWebService() {
            if (dutyResponseWebService == null || restAdapter == null) {
                dutyResponseWebService = getRestAdapterNoLocale().create(DutyResponseWebService.class);
            }
            return dutyResponseWebService;
        }

        public static void listAllResponse(int dutyId, Callback<DutyResponseWSResponse> callback) {
            // The filter JSON is built by concatenation; for example, dutyId 7 gives {"examId":7}.
            getDutyResponseWebService().listDutyResponses(VERSION_WS, "{\"examId\":" + dutyId + "}", callback);
        }

        public static Observable<DutyWSResponse> getDuty(int examId) {
            return getDutyResponseWebService().getDuty(VERSION_WS, examId);
        }

        public static void reportResponse(int responseId, TypedString body, Callback<BaseWSResponse> callback) {
            getDutyResponseWebService().reportResponse(VERSION_WS, responseId, body, callback);
        }

        public static void voteReponse(int responseId, TypedString body, Callback<BaseWSResponse> callback) {
            getDutyResponseWebService().voteResponse(VERSION_WS, responseId, body, callback);
        }

        /**
         * Synchronous call that returns the parsed response.
         */
        public static PostDutyOrResponseWSResponse postDutyResponse(int dutyId, MultipartTypedOutput body) {
            return getDutyResponseWebService().postDutyResponse(dutyId, body);
        }

        public static void voteDuty(int examId, TypedString body, Callback<BaseWSResponse> callback) {
            getDutyResponseWebService().voteDuty(VERSION_WS, examId, body, callback);
        }
    }

    public static class ProductWS {
        /**
         * Platform value sent with listAllProducts.
         */
        static String OS = "android";

        private static ProductWebService getProductWebService() {
            if (productWebService == null || restAdapter == null) {
                productWebService = getRestAdapter().create(ProductWebService.class);
            }
            return productWebService;
        }

        public static Observable<ProductsWSResponse> listAllProducts() {
            return getProductWebService().listAllProducts(OS);
        }

        public static Observable<ProductValidationWSResponse> validateProductBuy(ProductValidationWSParams productData) {
            return getProductWebService().validateProductBuy(productData);
        }
    }

    public static class NotificationWS {

        private static NotificationWebService getNotificationWebService() {
            if (notificationWebService == null || restAdapter == null) {
                notificationWebService = getRestAdapter().create(NotificationWebService.class);
            }
            return notificationWebService;
        }

        public static Observable<BaseWSResponse> registerPush(GcmWSParams gcmId) {
            return getNotificationWebService().registerPush(gcmId);
        }
    }

    public static class MarkerLinkerWS {

        private static MarkerLinkerWebService getMarkerLinkerWebService() {
            // Checks its own adapter rather than restAdapter.
            if (markerLinkerWebService == null || markerLinkerRestAdapter == null) {
                markerLinkerWebService = getMarkerLinkerRestAdapter().create(MarkerLinkerWebService.class);
            }
            return markerLinkerWebService;
        }

        public static Observable<List<ImageIdWsResponse>> getImagesByMarker(String ean) {
            return getMarkerLinkerWebService().getImagesByMarker(MARKER_LINKER_PLATFORM_ID, ean);
        }
    }


    /**
     * Saves the choice before clearing the caches, so every adapter rebuilt afterwards reads the
     * new server.
     */
    public static void changeServerURLTo(ServerUrls url) {
        PreferenceHelper.setDebugServerUrl(url);
        resetCurrentProvider();
    }

    public enum ServerUrls {
        Test, PreProd, Prod, Local;

        /**
         * Base URL of Local, a server on this machine (both services): set by the run that starts it.
         */
        public static String localUrl = "http://127.0.0.1:8080";

        /**
         * Prod shares the default branch, so it returns prodUrl.
         */
        public String getUrl() {
            switch (this) {
                case Test:
                    return testUrl;
                case PreProd:
                    return preProdUrl;
                case Local:
                    return localUrl;
                case Prod:
                default:
                    return prodUrl;
            }
        }

        /**
         * Same mapping as getUrl for the marker-linker host, and Local again returns localUrl.
         */
        public String getMarkerLinkerUrl() {
            switch (this) {
                case Test:
                    return markerLinkerTestUrl;
                case PreProd:
                    return markerLinkerPreProdUrl;
                case Local:
                    return localUrl;
                case Prod:
                default:
                    return markerLinkerProdUrl;
            }
        }
    }

    /**
     * Replaces any previous registration by clearing the old reference first, so only the latest
     * activity can receive the no-connection alert.
     */
    public static void registerToDataProvider(BaseActivity activity) {
        if (activityWeakReference != null) {
            activityWeakReference.clear();
        }
        activityWeakReference = new WeakReference<>(activity);
    }

    /**
     * Unregisters only if the given activity is still the registered one, so a call from an older
     * activity cannot remove a newer registration. If the referent has already been collected, the
     * reference is left in place.
     */
    public static void unregisterToDataProvider(BaseActivity activity) {
        if (activityWeakReference != null) {
            BaseActivity act = activityWeakReference.get();
            if (act != null && act == activity) {
                activityWeakReference = null;
            }
        }
    }

    /**
     * Does nothing when no activity is registered or it has been collected; otherwise it shows the
     * no-connection alert on that activity.
     */
    public static void onNoConnectionDetected() {
        if (activityWeakReference != null && activityWeakReference.get() != null) {
            activityWeakReference.get().displayNoInternetConnectionAlert();
        }
    }
}
