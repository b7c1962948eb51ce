package com.galsarex.obj_class;

/**
 * Hears a SeekBarWithTwoThumb: the values of its two thumbs after the user moved one.
 */
public interface SeekBarChangeListener {
	void SeekBarValueChanged(int min, int max);
}
