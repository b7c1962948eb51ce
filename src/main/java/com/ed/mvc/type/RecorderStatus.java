package com.ed.mvc.type;

/**
 * State of a voice message in the chat list.
 */
public enum RecorderStatus {
    STOP, PLAYING, DOWNLOADING
}
