package com.ed.mvc.listener;

import java.io.File;

/**
 * Callbacks of RecorderController.
 */
public interface RecorderListener {

    /** A recording ended and was saved to amrFile. */
    public void recorderComplete(File amrFile);

    /** A recording was too short to keep. */
    public void timeError();

    /** The recording or playing state changed. */
    public void notifiStatus();
}
