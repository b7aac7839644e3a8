/*
 * Holds one personality test question with two answer options, each paired with its own type and
 * help text, through getter and setter pairs that store values as given with no checks.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

public class PersonalityTestQuestion implements Serializable {

    /**
     * Kept as a String, not a number, so comparing two question numbers as text puts "10" before
     * "9".
     */
    private String question_no;
    private String question;
    /**
     * optionOne goes with optionOneType and helpOne, and optionTwo goes with optionTwoType and
     * helpTwo; every field stays null until its setter is called.
     */
    private String optionOne;
    private String optionOneType;
    private String helpOne;
    private String optionTwo;
    private String optionTwoType;
    private String helpTwo;

    public String getQuestion_no() {
        return question_no;
    }

    public void setQuestion_no(String question_no) {
        this.question_no = question_no;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getOptionOne() {
        return optionOne;
    }

    public void setOptionOne(String optionOne) {
        this.optionOne = optionOne;
    }

    public String getOptionOneType() {
        return optionOneType;
    }

    public void setOptionOneType(String optionOneType) {
        this.optionOneType = optionOneType;
    }

    public String getHelpOne() {
        return helpOne;
    }

    public void setHelpOne(String helpOne) {
        this.helpOne = helpOne;
    }

    public String getOptionTwo() {
        return optionTwo;
    }

    public void setOptionTwo(String optionTwo) {
        this.optionTwo = optionTwo;
    }

    public String getOptionTwoType() {
        return optionTwoType;
    }

    public void setOptionTwoType(String optionTwoType) {
        this.optionTwoType = optionTwoType;
    }

    public String getHelpTwo() {
        return helpTwo;
    }

    public void setHelpTwo(String helpTwo) {
        this.helpTwo = helpTwo;
    }
}
