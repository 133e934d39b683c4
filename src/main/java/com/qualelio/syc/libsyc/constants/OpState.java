/*
 * Integer result states: 1 is success, 2 is failure, 3 is error.
 */
package com.qualelio.syc.libsyc.constants;

public class OpState {
    public static final int Success = 1;
    public static final int Failure = 2;
    public static final int Error = 3;
}
