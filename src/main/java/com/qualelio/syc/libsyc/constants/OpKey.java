/*
 * String key constants for message fields: operation code, state, message text, and reward name,
 * amount and verify flag.
 */
package com.qualelio.syc.libsyc.constants;

public class OpKey {
    public final static String opcode = "opcode";
    public final static String state = "state";
    public final static String msg = "msg";
    public final static String AdRewardName = "rewardName";
    public final static String AdRewardAmount = "rewardAmount";
    public final static String AdRewardVerify = "rewardVerify";

}
