package lib.image.processing.paint;

import java.util.ArrayList;
import java.util.List;

import lib.image.action.Action;
import lib.image.processing.view.PhotoProcessingView;

/**
 * Puts a copy of a stroke list back on the paint view and redraws the photo view.
 */
public class PaintAction implements Action {
    private List<PaintView.PathEntity> pathEntities;
    private PhotoProcessingView photoProcessingView;
    private PaintView paintView;

    public PaintAction(List<PaintView.PathEntity> pathEntities, PhotoProcessingView photoProcessingView, PaintView paintView) {
        this.pathEntities = new ArrayList<>(pathEntities);
        this.photoProcessingView = photoProcessingView;
        this.paintView = paintView;
    }

    @Override
    public void execute() {
        paintView.setPathEntities(pathEntities);
        photoProcessingView.invalidate();
    }
}
