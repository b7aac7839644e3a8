/*
 * Records eighteen independent yes/no character traits, each a boolean field with a matching
 * is/set accessor pair. The constructor sets every flag to false, which is also the Java default,
 * so a new instance has no trait selected. Because it is Serializable and all its fields are
 * primitives, an instance can go through Java serialization whole with no other type involved.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

public class CharacterTraits implements Serializable {
    /**
     * The fields have no access modifier, so other classes in this package can read and write them
     * directly without going through the setters.
     */
    boolean happy;
    boolean thoughtful;
    boolean realist;
    boolean feet_on_ground;
    boolean absend_minded;
    boolean poetic;
    boolean close_to_laughter;
    boolean fragile;
    boolean clown;
    boolean beskymmerlos;
    boolean Friluftmanniska;
    boolean outward;
    boolean stubborn;
    boolean quiet;
    boolean snoopy;
    boolean sleepy;
    boolean questioning;
    boolean partyprisse;

    /**
     * Assigns false to every flag. This repeats the default for boolean fields, so a trait added
     * later without a line here still starts as false.
     */
    public CharacterTraits()
    {
        happy=false;
        thoughtful=false;
        realist=false;
        feet_on_ground=false;
        absend_minded=false;
        poetic=false;
        close_to_laughter=false;
        fragile=false;
        clown=false;
        beskymmerlos=false;
        // This is the only field whose name starts with a capital letter, and its accessors are
        // still isFriluftmanniska and setFriluftmanniska.
        Friluftmanniska=false;
        outward=false;
        stubborn=false;
        quiet=false;
        snoopy=false;
        sleepy=false;
        questioning=false;
        partyprisse=false;

    }

    /**
     * The accessors come in one is/set pair per flag, in field order. Adding a trait means adding
     * a field, a constructor line and a pair here.
     */
    public boolean isHappy() {
        return happy;
    }

    public void setHappy(boolean happy) {
        this.happy = happy;
    }

    public boolean isThoughtful() {
        return thoughtful;
    }

    public void setThoughtful(boolean thoughtful) {
        this.thoughtful = thoughtful;
    }

    public boolean isRealist() {
        return realist;
    }

    public void setRealist(boolean realist) {
        this.realist = realist;
    }

    public boolean isFeet_on_ground() {
        return feet_on_ground;
    }

    public void setFeet_on_ground(boolean feet_on_ground) {
        this.feet_on_ground = feet_on_ground;
    }

    public boolean isAbsend_minded() {
        return absend_minded;
    }

    public void setAbsend_minded(boolean absend_minded) {
        this.absend_minded = absend_minded;
    }

    public boolean isPoetic() {
        return poetic;
    }

    public void setPoetic(boolean poetic) {
        this.poetic = poetic;
    }

    public boolean isClose_to_laughter() {
        return close_to_laughter;
    }

    public void setClose_to_laughter(boolean close_to_laughter) {
        this.close_to_laughter = close_to_laughter;
    }

    public boolean isFragile() {
        return fragile;
    }

    public void setFragile(boolean fragile) {
        this.fragile = fragile;
    }

    public boolean isClown() {
        return clown;
    }

    public void setClown(boolean clown) {
        this.clown = clown;
    }

    public boolean isBeskymmerlos() {
        return beskymmerlos;
    }

    public void setBeskymmerlos(boolean beskymmerlos) {
        this.beskymmerlos = beskymmerlos;
    }

    public boolean isFriluftmanniska() {
        return Friluftmanniska;
    }

    /**
     * No this. is needed here because the lower-case parameter friluftmanniska differs in case
     * from the field, so the bare capitalized name refers to the field.
     */
    public void setFriluftmanniska(boolean friluftmanniska) {
        Friluftmanniska = friluftmanniska;
    }

    public boolean isOutward() {
        return outward;
    }

    public void setOutward(boolean outward) {
        this.outward = outward;
    }

    public boolean isStubborn() {
        return stubborn;
    }

    public void setStubborn(boolean stubborn) {
        this.stubborn = stubborn;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public boolean isSnoopy() {
        return snoopy;
    }

    public void setSnoopy(boolean snoopy) {
        this.snoopy = snoopy;
    }

    public boolean isSleepy() {
        return sleepy;
    }

    public void setSleepy(boolean sleepy) {
        this.sleepy = sleepy;
    }

    public boolean isQuestioning() {
        return questioning;
    }

    public void setQuestioning(boolean questioning) {
        this.questioning = questioning;
    }

    public boolean isPartyprisse() {
        return partyprisse;
    }

    public void setPartyprisse(boolean partyprisse) {
        this.partyprisse = partyprisse;
    }
}
