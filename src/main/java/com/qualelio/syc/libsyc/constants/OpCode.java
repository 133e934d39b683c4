/*
 * Integer operation codes that tell an ad load apart from an ad play.
 */
package com.qualelio.syc.libsyc.constants;

public class OpCode {
    public static final int AdLoad = 1001;
    public static final int AdPlay = 1002;
}
