/*
 * Describes one plan as a tree of Serializable holders. The plan carries a Price, which holds one
 * PriceData per period (monthly, quaterly, annually); each PriceData holds two Sek values named
 * sek and usd, and FeatureTexts holds two string lists named sv and en. Each toString builds its
 * text by calling the toString of the nested objects, so printing the plan prints the whole tree.
 * The nested classes are static, so each can be built and serialized without a PriceAndPlansData
 * instance.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;
import java.util.List;

public class PriceAndPlansData implements Serializable
{

    private String _id;
    private String name;
    private String alias;
    /**
     * Null until set; toString then prints price=null rather than failing, since string
     * concatenation turns a null reference into "null".
     */
    private Price price;
    private FeatureTexts feature_texts;
    /**
     * Stored as given with no range check, and 0 when never set.
     */
    private int priority;
    private boolean is_active;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public FeatureTexts getFeature_texts() {
        return feature_texts;
    }

    public void setFeature_texts(FeatureTexts feature_texts) {
        this.feature_texts = feature_texts;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean is_active() {
        return is_active;
    }

    public void setIs_active(boolean is_active) {
        this.is_active = is_active;
    }

    @Override
    public String toString() {
        return "PriceAndPlansData{" +
                "_id='" + _id + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", price=" + price +
                ", feature_texts=" + feature_texts +
                ", priority=" + priority +
                ", is_active=" + is_active +
                '}';
    }


    public static class FeatureTexts implements Serializable
    {
        /**
         * Both lists start null, and the setters store the given list itself, so later changes to
         * that list show through the getters.
         */
        private List<String> sv = null;
        private List<String> en = null;

        public List<String> getEn() {
            return en;
        }

        public void setEn(List<String> en) {
            this.en = en;
        }

        public List<String> getSv() {
            return sv;
        }

        public void setSv(List<String> sv) {
            this.sv = sv;
        }

        @Override
        public String toString() {
            return "FeatureTexts{" +
                    "sv=" + sv +
                    ", en=" + en +
                    '}';
        }
    }


    public static class Price implements Serializable
    {
        /**
         * The three periods are separate PriceData objects, and any of them may stay null;
         * toString prints null for each missing one.
         */
        private PriceData monthly;
        private PriceData quaterly;
        private PriceData annually;

        public PriceData getMonthly() {
            return monthly;
        }

        public void setMonthly(PriceData monthly) {
            this.monthly = monthly;
        }

        public PriceData getQuaterly() {
            return quaterly;
        }

        public void setQuaterly(PriceData quaterly) {
            this.quaterly = quaterly;
        }

        public PriceData getAnnually() { return annually; }

        public void setAnnually(PriceData annually) { this.annually = annually; }

        @Override
        public String toString() {
            return "Price{" +
                    "monthly=" + monthly +
                    ", quaterly=" + quaterly +
                    ", annually=" + annually +
                    '}';
        }
    }

    public static class PriceData implements Serializable
    {
        /**
         * Both are typed Sek, so each holds an amount and a discount as doubles.
         */
        private Sek sek;
        private Sek usd;

        public Sek getUsd() {
            return usd;
        }

        public void setUsd(Sek usd) {
            this.usd = usd;
        }

        public Sek getSek() {
            return sek;
        }

        public void setSek(Sek sek) {
            this.sek = sek;
        }

        @Override
        public String toString() {
            return "PriceData{" +
                    "sek=" + sek +
                    ", usd=" + usd +
                    '}';
        }
    }



    public static class Sek implements Serializable
    {
        /**
         * Both default to 0.0 when never set, and being doubles they carry binary rounding, so 0.1
         * plus 0.2 is not exactly 0.3.
         */
        private double amount;
        private double discount;

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public double getDiscount() {
            return discount;
        }

        public void setDiscount(double discount) {
            this.discount = discount;
        }

        @Override
        public String toString() {
            // Example: amount 99 and discount 10 print as Sek{amount=99.0, discount=10.0}, and an
            // amount of 10000000 prints as 1.0E7, following Double.toString.
            return "Sek{" +
                    "amount=" + amount +
                    ", discount=" + discount +
                    '}';
        }
    }
}
