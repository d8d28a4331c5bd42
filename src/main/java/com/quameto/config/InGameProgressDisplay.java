/*
 * Names the three choices for the config's inGameProgressDisplay setting; OFF is the default.
 */
package com.quameto.config;

public enum InGameProgressDisplay {
    OFF,
    ACTION_BAR,
    CHAT
}
