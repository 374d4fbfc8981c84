/*
 * Holds seven consecutive int constants, 2131559067 through 2131559073, in the nested class a_3.
 */
package com.google.android.gms.ads.a;

public final class a_2 {

    // Generated resource ids
    public static final class a_3 {
        /**
         * As compile-time constants, these values are copied into the code that reads them, so
         * that code must be recompiled if any value changes.
         */
        public static final int s1 = 2131559067;
        public static final int s2 = 2131559068;
        public static final int s3 = 2131559069;
        public static final int s4 = 2131559070;
        public static final int s5 = 2131559071;
        public static final int s6 = 2131559072;
        public static final int s7 = 2131559073;
    }
}
