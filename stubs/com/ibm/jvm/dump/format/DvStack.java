/*
 * Stand-in for the dump viewer (a host program that is not available here): a thread's stack, Java or native.
 */
package com.ibm.jvm.dump.format;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of frames, the innermost first.
 */
public class DvStack<F> {

    final List<F> frames = new ArrayList<>();

    /** Returns the number of frames. */
    public int getNumFrames() {
        return frames.size();
    }

    /** Returns the frame at the index, 0 being the innermost. */
    public F getFrame(int index) {
        return frames.get(index);
    }
}
