/*
 * Declares the REST endpoints as a Retrofit interface. BDApiClient and BDChatApiClient turn it
 * into proxies, and each method returns a Call that the caller executes or enqueues. Annotations
 * alone define every request: the relative path joined to the client's base URL, the HTTP verb,
 * query parameters, form fields or multipart parts, and the response type the Gson converter
 * fills. The same interface serves both the main and the chat base URL, so the host a method
 * reaches depends on which client produced the proxy. Each request also passes through the
 * interceptor of that client, which adds the Authorization header.
 */
package com.ralrolia.blinddate.network;

import com.ralrolia.blinddate.network.models.ActivityPointsResponse;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.network.models.BlindDateResponse;
import com.ralrolia.blinddate.network.models.BlockListResponse;
import com.ralrolia.blinddate.network.models.BlockResponse;
import com.ralrolia.blinddate.network.models.ChatContactResponse;
import com.ralrolia.blinddate.network.models.ChatHistoryResponse;
import com.ralrolia.blinddate.network.models.FavoritesResponse;
import com.ralrolia.blinddate.network.models.FbLoginResponse;
import com.ralrolia.blinddate.network.models.FlirtMessagesResponse;
import com.ralrolia.blinddate.network.models.GetMyProfileResponse;
import com.ralrolia.blinddate.network.models.LoginResponse;
import com.ralrolia.blinddate.network.models.MyProfileResponse;
import com.ralrolia.blinddate.network.models.NotificationSettingListResponse;
import com.ralrolia.blinddate.network.models.PersonalityTestAnswersResponse;
import com.ralrolia.blinddate.network.models.PersonalityTestResponse;
import com.ralrolia.blinddate.network.models.PriceAndPlansResponse;
import com.ralrolia.blinddate.network.models.PurchasedPlanResponse;
import com.ralrolia.blinddate.network.models.SearchResponse;
import com.ralrolia.blinddate.network.models.UploadImageResponse;
import com.ralrolia.blinddate.network.models.VisitorsResponse;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface BDService {

    /**
     * lang goes in the URL query, while email, password and app_lang are encoded into the POST
     * body.
     */
    @FormUrlEncoded
    @POST("users/authenticate")
    Call<LoginResponse> loginUser(
            @Query("lang") String lang,
            @Field("email") String email,
            @Field("password") String password,
            @Field("app_lang") String app_lang);

    /**
     * Three methods map the same GET users request; they differ only in the type the Gson
     * converter produces.
     */
    @GET("users")
    Call<MyProfileResponse> getMyProfile(@Query("lang") String lang);

    /**
     * The same GET users, read as data.myProfile (login) or as raw JSON (splash).
     */
    @GET("users")
    Call<GetMyProfileResponse> getMyProfileData(@Query("lang") String lang);

    /**
     * JsonObject skips model mapping, so callers read fields by name from the raw tree.
     */
    @GET("users")
    Call<JsonObject> getMyProfileJson(@Query("lang") String lang);

    /**
     * Each map entry becomes one form field, with its value sent as its toString() text. A null
     * key or null value in the map makes Retrofit throw before the request is sent.
     */
    @FormUrlEncoded
    @PUT("users")
    Call<MyProfileResponse> updateMyProfile(
            @Query("lang") String lang,
            @FieldMap Map<String, Object> fields);

    /**
     * The fixed field list stays in the path's query string, and Retrofit appends lang after it,
     * giving catalogs?fields=...&lang=en for lang "en".
     */
    @GET("catalogs?fields=lang_speak,religion,drinks,how_often_drink_alcohol,body_type,education,have_kids,kids_in_future,work_timing,income,pref_have_kids,pref_want_kids,attitude_to_others_economy,close_account_reason")
    Call<JsonObject> getKeyValueMapping(@Query("lang") String lang);

    /**
     * Same PUT users endpoint as updateMyProfile, but only app_lang is sent.
     */
    @FormUrlEncoded
    @PUT("users")
    Call<MyProfileResponse> updateLanguage(
            @Query("lang") String lang,
            @Field("app_lang") String app_lang);

    /**
     * Unlike most GETs here, it takes no lang parameter.
     */
    @GET("reward_points")
    Call<ActivityPointsResponse> getActivityPoints();

    /**
     * profile_image must be a ready-made MultipartBody.Part carrying its own name and filename,
     * while album_name becomes a part named by the annotation.
     */
    @Multipart
    @POST("photos")
    Call<UploadImageResponse> uploadFullImage(@Query("lang") String lang,
                                              @Part MultipartBody.Part profile_image,
                                              @Part("album_name") RequestBody album_name);

    @FormUrlEncoded
    @POST("photos/crop")
    Call<UploadImageResponse> uploadCroppedImage(
            @Query("lang") String lang,
            @Field("image_name") String image_name,
            @Field("image_source") String image_source);

    /**
     * The refresh value is sent in a form field named temp. This request also goes through the
     * client's interceptor.
     */
    @FormUrlEncoded
    @POST("users/refresh_token")
    Call<LoginResponse> refreshToken(
            @Query("lang") String lang,
            @Field("temp") String refresh_token);

    /**
     * userId replaces {userId} and is URL-encoded, so a value containing "/" is sent as %2F inside
     * one segment.
     */
    @GET("contacts/{userId}")
    Call<ChatContactResponse> getChatContacts(
            @Path("userId") String userId,
            @Query("lang") String lang);

    /**
     * Every entry in the map becomes a query parameter.
     */
    @GET("messages/id")
    Call<ChatHistoryResponse> getChatHistory(@QueryMap Map<String, Object> options);

    @GET("captions")
    Call<JsonObject> getCaptions(@Query("lang") String lang);

    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "photos", hasBody = true)
    Call<AddToFavouritesResponse> deletePhoto(
            @Query("lang") String lang,
            @Field("type") String type,
            @Field("filename") String filename);

    /**
     * All five fields go in the DELETE body; only lang is in the query.
     */
    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "users", hasBody = true)
    Call<AddToFavouritesResponse> deleteAccount(
            @Query("lang") String lang,
            @Field("reason") String reason,
            @Field("reason_text") String reason_text,
            @Field("rate") String rate,
            @Field("review") String review,
            @Field("password") String password);

    /**
     * Sends the same fields as deleteAccount, as a POST to users/unpublish.
     */
    @FormUrlEncoded
    @POST("users/unpublish")
    Call<AddToFavouritesResponse> pauseAccount(
            @Query("lang") String lang,
            @Field("reason") String reason,
            @Field("reason_text") String reason_text,
            @Field("rate") String rate,
            @Field("review") String review,
            @Field("password") String password);

    /**
     * The body is read as a bare Boolean. The interceptor's JSONObject parse of it fails, which it
     * ignores, so the value reaches the caller untouched.
     */
    @GET("is_blinddate_hour_running/{cc}")
    Call<Boolean> getIsBD(@Path("cc") String cc);

    /**
     * lang is a form field here rather than a query parameter, alongside platform, token, device
     * id and country code.
     */
    @FormUrlEncoded
    @POST("device-token")
    Call<AddToFavouritesResponse> registerFCM(
            @Field("platform") String platform,
            @Field("device_token") String token,
            @Field("device_id") String device_id,
            @Field("country_code") String country_code,
            @Field("lang") String lang
    );

    /**
     * The int age fields are sent as decimal text, so 18 becomes pref_min_age=18. The Java
     * parameter names differ from the field names the server receives (name, lname, zipcode).
     */
    @FormUrlEncoded
    @POST("users")
    Call<AddToFavouritesResponse> doSignup(
            @Query("lang") String lang,
            @Field("name") String first_name,
            @Field("lname") String last_name,
            @Field("email") String email,
            @Field("password") String password,
            @Field("gender") String gender,
            @Field("pref_gender") String pref_gender,
            @Field("pref_min_age") int min_age,
            @Field("pref_max_age") int max_age,
            @Field("date_of_birth") String dob,
            @Field("zipcode") String zip_code,
            @Field("country_code") String country_code,
            @Field("about_me") String about_me,
            @Field("app_lang") String app_lang);

    @FormUrlEncoded
    @PUT("users")
    Call<AddToFavouritesResponse> doSignupWithFacebook(
            @Query("lang") String lang,
            @Field("email") String email,
            @Field("pref_gender") String pref_gender,
            @Field("pref_min_age") int min_age,
            @Field("pref_max_age") int max_age,
            @Field("date_of_birth") String dob,
            @Field("zipcode") String zip_code,
            @Field("profile_image") Boolean profile_image,
            @Field("is_completed") Boolean is_completed);

    /**
     * Only the token and lang are sent; the response is mapped to FbLoginResponse.
     */
    @FormUrlEncoded
    @POST("users/fb-register")
    Call<FbLoginResponse> fbRegister(
            @Query("lang") String lang,
            @Field("token") String token);

    @FormUrlEncoded
    @POST("users/fb-verify")
    Call<AddToFavouritesResponse> verifyFB(
            @Query("lang") String lang,
            @Field("token") String token);

    /**
     * Returns the same LoginResponse type as loginUser, with app_lang sent as a form field.
     */
    @FormUrlEncoded
    @POST("users/forgot_password")
    Call<LoginResponse> forgotPassword(
            @Query("lang") String lang,
            @Field("email") String email,
            @Field("app_lang") String app_lang);

    /**
     * Carries the code together with both password fields; any comparison of the two passwords is
     * left to the server.
     */
    @FormUrlEncoded
    @POST("users/reset_password")
    Call<LoginResponse> resetPassword(
            @Query("lang") String lang,
            @Field("email") String email,
            @Field("code") String code,
            @Field("password") String password,
            @Field("confirm_password") String confirm_password,
            @Field("app_lang") String app_lang);

    @FormUrlEncoded
    @POST("users/change_password")
    Call<AddToFavouritesResponse> changePassword(
            @Query("lang") String lang,
            @Field("old_password") String old_password,
            @Field("new_password") String new_password);

    /**
     * Adding uses POST favorites and removing uses PUT favorites; both send the target id in a
     * field named user.
     */
    @FormUrlEncoded
    @POST("favorites")
    Call<AddToFavouritesResponse> addToFavourites(
            @Query("lang") String lang,
            @Field("user") String user_id);

    @FormUrlEncoded
    @PUT("favorites")
    Call<AddToFavouritesResponse> removeFromFavourites(
            @Query("lang") String lang,
            @Field("user") String user_id);

    /**
     * status is sent as the decimal text of the int, in a form field.
     */
    @FormUrlEncoded
    @POST("users/{userId}/interested")
    Call<BlockResponse> doYouLikeMe(
            @Path("userId") String userId,
            @Query("lang") String lang,
            @Field("status") int status);

    @FormUrlEncoded
    @POST("reportabuse/{user}")
    Call<AddToFavouritesResponse> reportAbuse(
            @Path("user") String userId,
            @Query("lang") String lang,
            @Field("message") String message);

    /**
     * The path begins with singular user, unlike the users/... paths elsewhere, and no lang is
     * sent; unblockOtherUser differs only in the final segment.
     */
    @FormUrlEncoded
    @POST("user/{userId}/block")
    Call<BlockResponse> blockOtherUser(
            @Path("userId") String userId,
            @Field("reason") String reason);

    @FormUrlEncoded
    @POST("user/{userId}/unblock")
    Call<BlockResponse> unblockOtherUser(
            @Path("userId") String userId,
            @Field("reason") String reason);

    /**
     * The user path segment and the flirt_message_id field together name the recipient and the
     * message.
     */
    @FormUrlEncoded
    @POST("users/{user}/flirt")
    Call<AddToFavouritesResponse> sendFlirt(
            @Path("user") String userId,
            @Query("lang") String lang,
            @Field("flirt_message_id") String msgId);

    /**
     * offset and limit are sent as integer query parameters for paging; getFavorites,
     * getFavoritedMe, getFlirtMessages and getBlockList use the same pair.
     */
    @GET("users/profile-visits")
    Call<VisitorsResponse> getVisitors(@Query("lang") String lang,
                                       @Query("offset") int offset,
                                       @Query("limit") int limit);

    @GET("favorites")
    Call<FavoritesResponse> getFavorites(@Query("lang") String lang,
                                         @Query("offset") int offset,
                                         @Query("limit") int limit);

    @GET("favorites/me")
    Call<FavoritesResponse> getFavoritedMe(@Query("lang") String lang,
                                           @Query("offset") int offset,
                                           @Query("limit") int limit);

    /**
     * Each list element becomes its own answers[] field. The brackets are form-encoded, so [3, 1]
     * is sent as answers%5B%5D=3&answers%5B%5D=1.
     */
    @FormUrlEncoded
    @POST("personalitytest")
    Call<PersonalityTestAnswersResponse> postPersonalityTest(
            @Query("lang") String lang,
            @Field("answers[]") ArrayList<Integer> answers);

    @GET("personalitytest")
    Call<PersonalityTestResponse> getPersonalityTest(@Query("lang") String lang);

    @FormUrlEncoded
    @POST("recommend")
    Call<AddToFavouritesResponse> sendInvite(
            @Query("lang") String lang,
            @Field("name") String name,
            @Field("email") String email);

    /**
     * Sends platform, package name, product id and purchase token as form fields, with no lang
     * parameter.
     */
    @FormUrlEncoded
    @POST("subscriptions/verify ")
    Call<PurchasedPlanResponse> purchasedPlan(@Field("platform") String platform,
                                              @Field("package_name") String package_name,
                                              @Field("product_id") String product_id,
                                              @Field("purchase_token") String purchase_token);

    @GET("plans")
    Call<PriceAndPlansResponse> getPriceAndPlans(@Query("lang") String lang);

    @FormUrlEncoded
    @POST("support")
    Call<AddToFavouritesResponse> sendSupportFeedback(@Query("lang") String lang,
                                                      @Field("platform") String platform,
                                                      @Field("description") String description,
                                                      @Field("subject") String subject,
                                                      @Field("email") String email,
                                                      @Field("name") String name,
                                                      @Field("phone") String phone,
                                                      @Field("language") String language);

    @FormUrlEncoded
    @POST("users/send_otp")
    Call<AddToFavouritesResponse> sendVerificationSMS(@Query("lang") String lang,
                                                      @Field("phone") String phone);

    @FormUrlEncoded
    @POST("users/otp_verify")
    Call<AddToFavouritesResponse> verifyOTP(@Query("lang") String lang,
                                            @Field("otp") String otp);

    /**
     * Paging values travel in the POST body rather than the query. Booleans are sent as true or
     * false, and the coordinates as the strings given.
     */
    @FormUrlEncoded
    @POST("search")
    Call<SearchResponse> getSearchResults(@Query("lang") String lang,
                                          @Field("distance") int distance,
                                          @Field("distance_unit") String distance_unit,
                                          @Field("min_age") int min_age,
                                          @Field("max_age") int max_age,
                                          @Field("limit") int limit,
                                          @Field("offset") int offset,
                                          @Field("is_online") boolean is_online,
                                          @Field("has_profile_photo") boolean has_profile_photo,
                                          @Field("is_vip") boolean is_vip,
                                          @Field("latitude") String latitude,
                                          @Field("longitude") String longitude,
                                          @Field("device_id") String device_id,
                                          @Field("reset_state") boolean reset_state);

    /**
     * Each entry becomes a form field with value true or false; a null key or value makes Retrofit
     * throw.
     */
    @FormUrlEncoded
    @PUT("users/notifications")
    Call<MyProfileResponse> updateNotificationSettings(@Query("lang") String lang,
                                                       @FieldMap Map<String, Boolean> updateNotificationSettings);

    @GET("users/notifications")
    Call<NotificationSettingListResponse> getNotificationList(@Query("lang") String lang);

    @GET("users/matches")
    Call<BlindDateResponse> getBlindDates(@Query("lang") String lang);

    @GET("flirtmessages")
    Call<FlirtMessagesResponse> getFlirtMessages(@Query("lang") String lang,
                                                 @Query("offset") int offset,
                                                 @Query("limit") int limit);

    /**
     * Path and query are filled the same way as in getChatContacts, and the response uses the same
     * MyProfileResponse model as the user's own profile.
     */
    @GET("users/{userId}")
    Call<MyProfileResponse> getOtherProfile(@Path("userId") String userId, @Query("lang") String lang);

    @GET("users/blocked")
    Call<BlockListResponse> getBlockList(@Query("lang") String lang,
                                         @Query("offset") int offset,
                                         @Query("limit") int limit);

    /**
     * The fixed platform=android query stays in the path, and version is appended as a second
     * query parameter.
     */
    @GET("app_version?platform=android")
    Call<JsonObject> getLatestVersion(@Query("version") String version);

}
