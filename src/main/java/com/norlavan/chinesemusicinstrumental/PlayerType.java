package com.norlavan.chinesemusicinstrumental;

/** How the player gets its audio. */
public enum PlayerType {
    /**
     * The only value, so a switch over PlayerType has one case.
     */
    STREAM
}
