package com.miritec.utils360;

/**
 * What a nudge is for. NudgeService tries activation nudges (getting a circle going) before
 * retention nudges (keeping it in use).
 */
public enum NudgeCategory {
    ACTIVATION,
    RETENTION
}
