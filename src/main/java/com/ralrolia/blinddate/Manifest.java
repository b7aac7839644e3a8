package com.ralrolia.blinddate;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralrolia.blinddate.permission.C2D_MESSAGE";
    }
}
