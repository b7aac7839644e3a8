/*
 * Holds a full user profile on top of UserBaseModel: string, int and list fields with getter and
 * setter pairs, plus three raw JSON fields, character_traits and facebook_params as Gson
 * JsonObject and completeJson as an org.json JSONObject. writeObject and readObject carry those
 * three fields as text. Default serialization writes the other fields first, and the three strings
 * follow in a fixed order that readObject reads back and parses again. completeJson can be set
 * from an object or from text; the text path stores null when parsing fails. Subscription is an
 * inner class holding plan details as strings.
 */
package com.ralrolia.blinddate.network.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends UserBaseModel implements Serializable
{
    /**
     * String answers are stored exactly as given; nothing here checks them against a set of
     * allowed values.
     */
    protected String have_kids;
    protected String kids_in_future;
    protected String work_timing;
    /**
     * Int fields like this one are 0 when never set, so a 0 cannot be told apart from a missing
     * value.
     */
    protected int satisfied_with_life;
    protected String income;
    protected String married_times;
    /**
     * List fields such as pref_body_type, pref_education and lang_speak are stored and returned as
     * the same list object, so a caller's edits show through the getter; each is null until set.
     */
    protected List<String> pref_body_type;
    /**
     * No setter checks that pref_min_height stays at or below pref_max_height; both are stored as
     * given.
     */
    protected int pref_min_height;
    protected int pref_max_height;
    protected List<String> pref_education;
    protected String pref_have_kids;
    protected String pref_want_kids;
    protected String pref_attitude_to_others_economy;

    protected List<String> lang_speak;
    protected String religion;
    // Edited on my profile (BDMyProfileEditHelper.ENUM_UPDATE_FIELDS): kept so that completeJson holds them.
    protected String lname;
    protected String zipcode;
    protected String pref_gender;
    protected int pref_min_age;
    protected int pref_max_age;
    /**
     * Callers share this object: both the getter and the JSONObject setter pass the reference, not
     * a copy.
     */
    protected JSONObject completeJson; //store complete user data

    /**
     * The scores from stylish through pref_attractiveness are ints stored with no range check,
     * each 0 until set.
     */
    protected int stylish;
    protected int attractive;
    protected int athletic;
    protected int overweight;
    protected int plain;
    protected int healthy;
    protected int sexy;
    protected int pref_attractiveness;

    /**
     * The same holds for watching_movies through church_involvement: ints with no range check, 0
     * until set.
     */
    protected int watching_movies;
    protected int listening_music;
    protected int watching_tv;
    protected int reading;
    protected int parties;
    protected int dining_out;
    protected int travelling;
    protected int shopping;
    protected int family;
    protected int talking_with_friends;
    protected int conversation;
    protected int hosting_entertaining;
    protected int church_involvement;

    protected boolean is_facebook_user;

    protected Interested interested;
    protected String mobile_number;
    /**
     * Held as a String, so any arithmetic on it needs a parse first, and that parse fails on
     * non-numeric text.
     */
    protected String how_far_can_date_km;

    protected int pref_religion_important;

    protected boolean is_completed;

    /**
     * Subscription is a non-static inner class, so each instance keeps a hidden reference to a
     * User, and Java serialization of a Subscription writes that User too.
     */
    protected Subscription subscription;

    protected int height = 0;

    protected String  education;

    protected String  occupation;

    protected String  drinks;

    protected String  how_often_drink_alcohol;

    protected String  body_type;

    /**
     * Holds the full UserFavorite record with its ids, whereas ListUser keeps only a boolean
     * favorite flag.
     */
    protected UserFavorite favorite;

    /**
     * One of the three fields that writeObject handles by hand. A new field of a non-Serializable
     * type needs the same treatment, or writing a User with that field set throws
     * NotSerializableException.
     */
    protected JsonObject character_traits;

    /**
     * A plain list here, whereas ListUser keeps its album as a map and builds a list on each read.
     * getPhoto_album returns this list itself, which may be null.
     */
    protected List<Photo> photo_album;

    protected JsonObject facebook_params;

    public List<Photo> getPhoto_album() {
        return photo_album;
    }

    public void setPhoto_album(List<Photo> photo_album) {
        this.photo_album = photo_album;
    }


    /**
     * Setting false repeats the default for boolean fields, so a new User starts as not a facebook
     * user either way.
     */
    public User()
    {
        is_facebook_user = false;
    }

    public JsonObject getCharacter_traits() {
        return character_traits;
    }

    public void setCharacter_traits(JsonObject character_traits) {
        this.character_traits = character_traits;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<String> getLang_speak() {
        return lang_speak;
    }

    public void setLang_speak(List<String> lang_speak) {
        this.lang_speak = lang_speak;
    }

    public String getReligion() {
        return religion;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    /**
     * Stores the given reference directly, without parsing or copying; passing null clears the
     * field.
     */
    public void setCompleteJson(JSONObject completeJson) {
        this.completeJson = completeJson;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getDrinks() {
        return drinks;
    }

    public void setDrinks(String drinks) {
        this.drinks = drinks;
    }

    public String getHow_often_drink_alcohol() {
        return how_often_drink_alcohol;
    }

    public void setHow_often_drink_alcohol(String how_often_drink_alcohol) {
        this.how_often_drink_alcohol = how_often_drink_alcohol;
    }

    public String getBody_type() {
        return body_type;
    }

    public void setBody_type(String body_type) {
        this.body_type = body_type;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getHave_kids() {
        return have_kids;
    }

    public void setHave_kids(String have_kids) {
        this.have_kids = have_kids;
    }

    public String getKids_in_future() {
        return kids_in_future;
    }

    public void setKids_in_future(String kids_in_future) {
        this.kids_in_future = kids_in_future;
    }

    public String getWork_timing() {
        return work_timing;
    }

    public void setWork_timing(String work_timing) {
        this.work_timing = work_timing;
    }

    public int getSatisfied_with_life() {
        return satisfied_with_life;
    }

    public void setSatisfied_with_life(int satisfied_with_life) {
        this.satisfied_with_life = satisfied_with_life;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getMarried_times() {
        return married_times;
    }

    public void setMarried_times(String married_times) {
        this.married_times = married_times;
    }

    public List<String> getPref_body_type() {
        return pref_body_type;
    }

    public void setPref_body_type(List<String> pref_body_type) {
        this.pref_body_type = pref_body_type;
    }

    public int getPref_min_height() {
        return pref_min_height;
    }

    public void setPref_min_height(int pref_min_height) {
        this.pref_min_height = pref_min_height;
    }

    public int getPref_max_height() {
        return pref_max_height;
    }

    public void setPref_max_height(int pref_max_height) {
        this.pref_max_height = pref_max_height;
    }

    public List<String> getPref_education() {
        return pref_education;
    }

    public void setPref_education(List<String> pref_education) {
        this.pref_education = pref_education;
    }

    public int getPref_religion_important() {
        return pref_religion_important;
    }

    public void setPref_religion_important(int pref_religion_important) {
        this.pref_religion_important = pref_religion_important;
    }

    public String getPref_have_kids() {
        return pref_have_kids;
    }

    public void setPref_have_kids(String pref_have_kids) {
        this.pref_have_kids = pref_have_kids;
    }

    public String getPref_want_kids() {
        return pref_want_kids;
    }

    public void setPref_want_kids(String pref_want_kids) {
        this.pref_want_kids = pref_want_kids;
    }

    public String getPref_attitude_to_others_economy() {
        return pref_attitude_to_others_economy;
    }

    public void setPref_attitude_to_others_economy(String pref_attitude_to_others_economy) {
        this.pref_attitude_to_others_economy = pref_attitude_to_others_economy;
    }

    public int getStylish() {
        return stylish;
    }

    public void setStylish(int stylish) {
        this.stylish = stylish;
    }

    public int getAttractive() {
        return attractive;
    }

    public void setAttractive(int attractive) {
        this.attractive = attractive;
    }

    public int getAthletic() {
        return athletic;
    }

    public void setAthletic(int athletic) {
        this.athletic = athletic;
    }

    public int getOverweight() {
        return overweight;
    }

    public void setOverweight(int overweight) {
        this.overweight = overweight;
    }

    public int getPlain() {
        return plain;
    }

    public void setPlain(int plain) {
        this.plain = plain;
    }

    public int getHealthy() {
        return healthy;
    }

    public void setHealthy(int healthy) {
        this.healthy = healthy;
    }

    public int getSexy() {
        return sexy;
    }

    public void setSexy(int sexy) {
        this.sexy = sexy;
    }

    public int getPref_attractiveness() {
        return pref_attractiveness;
    }

    public void setPref_attractiveness(int pref_attractiveness) {
        this.pref_attractiveness = pref_attractiveness;
    }

    public int getWatching_movies() {
        return watching_movies;
    }

    public void setWatching_movies(int watching_movies) {
        this.watching_movies = watching_movies;
    }

    public int getListening_music() {
        return listening_music;
    }

    public void setListening_music(int listening_music) {
        this.listening_music = listening_music;
    }

    public int getWatching_tv() {
        return watching_tv;
    }

    public void setWatching_tv(int watching_tv) {
        this.watching_tv = watching_tv;
    }

    public int getReading() {
        return reading;
    }

    public void setReading(int reading) {
        this.reading = reading;
    }

    public int getParties() {
        return parties;
    }

    public void setParties(int parties) {
        this.parties = parties;
    }

    public int getDining_out() {
        return dining_out;
    }

    public void setDining_out(int dining_out) {
        this.dining_out = dining_out;
    }

    public int getTravelling() {
        return travelling;
    }

    public void setTravelling(int travelling) {
        this.travelling = travelling;
    }

    public int getShopping() {
        return shopping;
    }

    public void setShopping(int shopping) {
        this.shopping = shopping;
    }

    public int getFamily() {
        return family;
    }

    public void setFamily(int family) {
        this.family = family;
    }

    public int getTalking_with_friends() {
        return talking_with_friends;
    }

    public void setTalking_with_friends(int talking_with_friends) {
        this.talking_with_friends = talking_with_friends;
    }

    public int getConversation() {
        return conversation;
    }

    public void setConversation(int conversation) {
        this.conversation = conversation;
    }

    public int getHosting_entertaining() {
        return hosting_entertaining;
    }

    public void setHosting_entertaining(int hosting_entertaining) {
        this.hosting_entertaining = hosting_entertaining;
    }

    public int getChurch_involvement() {
        return church_involvement;
    }

    public void setChurch_involvement(int church_involvement) {
        this.church_involvement = church_involvement;
    }

    public Interested getInterested()
    {
        return interested;
    }

    public void setInterested(Interested interested)
    {
        this.interested = interested;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public String getHow_far_can_date_km() {
        return how_far_can_date_km;
    }

    public void setHow_far_can_date_km(String how_far_can_date_km) {
        this.how_far_can_date_km = how_far_can_date_km;
    }

    public boolean is_completed() {
        return is_completed;
    }

    public void setIs_completed(boolean is_completed) {
        this.is_completed = is_completed;
    }

    public void setIs_facebook_user(boolean is_facebook_user)
    {
        this.is_facebook_user = is_facebook_user;
    }

    public Subscription getSubscription()
    {
        return subscription;
    }

    public void setSubscription(Subscription subscription)
    {
        this.subscription = subscription;
    }

    public boolean is_facebook_user()
    {
        return is_facebook_user;
    }

    public UserFavorite getFavorite()
    {
        return favorite;
    }

    public void setFavorite(UserFavorite favorite)
    {
        this.favorite = favorite;
    }

    public JsonObject getFacebook_params() {
        return facebook_params;
    }

    public void setFacebook_params(JsonObject facebook_params) {
        this.facebook_params = facebook_params;
    }

    /**
     * Returns the stored object itself, so a caller's changes alter what this User holds and what
     * the next serialization writes as text.
     */
    public JSONObject getCompleteJson() {
        return completeJson;
    }

    /**
     * Parses the text into a new JSONObject. On a JSONException it prints the stack trace and
     * stores null, dropping any earlier value. Example: the text {"a":1} gives an object with one
     * key, while abc gives null.
     */
    public void setCompleteJson(String completeJson) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(completeJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.completeJson = jsonObject;
    }

    /**
     * Gson's and org.json's objects are not Serializable: the three raw-JSON fields travel as
     * their text after the other fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Keeps the live values in locals so they can be put back and then written as text after
        // the default fields.
        JsonObject traits = character_traits, facebook = facebook_params;
        JSONObject complete = completeJson;
        // With these three fields nulled, defaultWriteObject writes null for each instead of
        // meeting their non-Serializable objects.
        character_traits = facebook_params = null;
        completeJson = null;
        try {
            out.defaultWriteObject();
        } finally {
            character_traits = traits;
            facebook_params = facebook;
            completeJson = complete;
        }
        // The order is traits, facebook, complete, and readObject reads the three strings back in
        // that same order, so both sides must change together. A null field is written as a null
        // object, which reads back as null.
        out.writeObject(traits == null ? null : traits.toString());
        out.writeObject(facebook == null ? null : facebook.toString());
        out.writeObject(complete == null ? null : complete.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores every other field first; the three JSON fields come back null here because they
        // were written that way.
        in.defaultReadObject();
        // Each readObject call takes the next object from the stream. The String casts match
        // writeObject, which writes only toString results or null in these three slots.
        String traits = (String) in.readObject(), facebook = (String) in.readObject(), complete = (String) in.readObject();
        // Parses the text again with Gson, so a string written from a JsonObject comes back as
        // one; for example {"a":1} yields an object whose a is 1.
        character_traits = traits == null ? null : new JsonParser().parse(traits).getAsJsonObject();
        facebook_params = facebook == null ? null : new JsonParser().parse(facebook).getAsJsonObject();
        // Goes through the String setter, so text that fails to parse leaves completeJson null
        // instead of stopping the read. A null string leaves the null set by defaultReadObject.
        if (complete != null) {
            setCompleteJson(complete);
        }
    }

    public class Subscription implements Serializable
    {
        /**
         * Package-private strings with no checks; duration is text, not a number, and all four
         * fields stay null until set.
         */
        String duration;
        String id;
        String plan;
        String platform;

        public String getPlan() {
            return plan;
        }

        public void setPlan(String plan) {
            this.plan = plan;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }
    }
}
