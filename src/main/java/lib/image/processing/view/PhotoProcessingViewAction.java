package lib.image.processing.view;

import java.util.ArrayList;
import java.util.List;

import lib.image.action.Action;

/**
 * A main history entry made of the filter, sticker and paint entries, executed in the order added.
 */
public class PhotoProcessingViewAction implements Action {
    private List<Action> actions = new ArrayList<>();

    public void addAction(Action action) {
        actions.add(action);
    }

    @Override
    public void execute() {
        for (Action action : actions) {
            action.execute();
        }
    }
}
