package com.kakao.ad.common.json;

/**
 * An event the tracker sends; its simple class name is the event code.
 */
public abstract class Event {
}
