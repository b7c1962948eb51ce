/*
 * History entry that, when executed, sets the photo view's filter back to the base-list index it
 * was given at construction.
 */
package lib.image.processing.filter;

import lib.image.action.Action;
import lib.image.processing.view.PhotoProcessingView;

/**
 * Puts the filter at a base-list index back on the view.
 */
public class FilterAction implements Action {
    private PhotoProcessingView photoProcessingView;
    /**
     * Fixed at construction, so every replay of this entry sets the same index.
     */
    private int filterTypeIndex;

    public FilterAction(PhotoProcessingView photoProcessingView, int filterTypeIndex) {
        this.photoProcessingView = photoProcessingView;
        this.filterTypeIndex = filterTypeIndex;
    }

    @Override
    public void execute() {
        photoProcessingView.setImageFilterTypeIndex(filterTypeIndex);
    }
}
