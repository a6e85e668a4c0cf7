/*
 * Holds the Intent extra key and the enum of actions that a send Intent carries under it.
 */
package com.talmedex;

/**
 * The Intent extra that names what TrackingSendService does, and its values.
 */
public class Constants {

    public static final String SEND_ACTION = "send_action";

    public enum Actions {
        DEFAULT, CUSTOM_EVENT, CUSTOM_EVENT_PARAMS, GET_PROMO, GET_INVITED, GET_DEEPLINK_PARAM
    }
}
