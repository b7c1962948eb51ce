/*
 * Keeps a bounded, linear history of Action objects and a pointer to the entry in effect, and
 * moves that pointer for undo, redo and direct jumps. Each move runs execute() on the entry it
 * lands on, so an entry is applied as a state to return to rather than reversed. addAction appends
 * after the pointer, dropping any redo tail and, when appending at the end, the oldest entry
 * beyond the limit. Each change then reports canUndo and canRedo to the optional listener.
 */
package lib.image.action;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActionController {
    private static final String TAG = ActionController.class.getSimpleName();

    private boolean isDebug = false;

    // 限制最大行為數
    private int actionLimit = 50;
    private List<Action> actions;
    /**
     * Index of the entry in effect; -1 while the list is empty, and set to the last index after
     * every add.
     */
    private int currentPointerIndex = -1;
    private ActionChangeListener actionChangeListener;

    public ActionController(int limit) {
        this(limit, null);
    }

    public ActionController(int limit, ActionChangeListener actionChangeListener) {
        // A limit of zero or less means no limit, stored as Integer.MAX_VALUE.
        actionLimit = limit <= 0 ? Integer.MAX_VALUE : limit;
        this.actionChangeListener = actionChangeListener;
        init();
    }

    private void init() {
        actions = new ArrayList<Action>();
    }

    /**
     * 撤銷
     */
    public void undo() {
        if (isDebug) {
            Log.d(TAG, "undo ");
        }
        if (!canUndo()) {
            if (isDebug) {
                Log.d(TAG, "can not undo");
            }
            return;
        }

        // With entries A, B, C and the pointer at 2, undo moves to 1 and runs B, restoring that
        // state.
        currentPointerIndex--;
        Action action = actions.get(currentPointerIndex);
        action.execute();

        notifyCanUndoAndRedo();
    }

    /**
     * 重做
     */
    public void redo() {
        if (isDebug) {
            Log.d(TAG, "redo ");
        }
        if (!canRedo()) {
            if (isDebug) {
                Log.d(TAG, "can not redo");
            }
            return;
        }

        currentPointerIndex++;
        Action action = actions.get(currentPointerIndex);
        action.execute();

        notifyCanUndoAndRedo();
    }

    /**
     * 新增修改，加入到修改紀錄之中
     */
    public void addAction(Action action) {
        // 如果新增操作到某序號後面，表示沒有無法重作的項目
        if (currentPointerIndex == actions.size() - 1) {
            actions.add(action);

            // 限制最大行為數
            if (actions.size() > actionLimit) {
                // Each append adds one entry, so dropping one oldest entry keeps the size within
                // the limit.
                actions.remove(0);
                ((ArrayList<Action>) actions).trimToSize();
            }
        }
        else {
            // The entries after the pointer are the redo tail; they are removed and the new action
            // takes their place, so A, B, C with the pointer at 0 become A, D.
            List<Action> tempActions = new ArrayList<Action>(actions.subList(currentPointerIndex + 1, actions.size()));
            actions.removeAll(tempActions);
            actions.add(action);
        }

        currentPointerIndex = actions.size() - 1;

        if (isDebug) {
            Log.d(TAG, "add " + action.getClass().getSimpleName() + " currentPointerIndex " + currentPointerIndex);
        }

        notifyCanUndoAndRedo();
    }

    /**
     * 執行目前之次序Action
     * @return 是否有正確執行
     */
    public boolean executeCurrentAction() {
        // Returns false without executing on an empty or cleared history.
        if (actions.size() > 0 && currentPointerIndex > -1) {
            actions.get(currentPointerIndex).execute();

            notifyCanUndoAndRedo();

            return true;
        }

        return false;
    }

    /**
     * 執行指定之次序Action
     * @param actionIndex index
     */
    public void executeAction(int actionIndex) {
        // Valid indexes run from 0 to size - 1; anything else throws before the pointer is
        // touched.
        if (actionIndex <= -1 || actionIndex >= actions.size()) {
            throw new IllegalArgumentException("actionIndex can not large than " + (actions.size() - 1) + " and less than 0");
        }

        currentPointerIndex = actionIndex;
        actions.get(actionIndex).execute();

        notifyCanUndoAndRedo();
    }

    /**
     * A non-empty list always has a pointer of at least 0, so the lookup is in range.
     */
    public Action getCurrentAction() {
        if (actions.isEmpty()) {
            return null;
        } else {
            return actions.get(currentPointerIndex);
        }
    }

    public void notifyCanUndoAndRedo() {
        if (isDebug) {
            Log.d(TAG, "notifyCanUndoAndRedo listener == null? " + (actionChangeListener == null) + " canUndo " + canUndo() + " canRedo " + canRedo());
        }

        if (actionChangeListener != null) {
            actionChangeListener.canUndoNotify(canUndo());
            actionChangeListener.canRedoNotify(canRedo());
        }
    }

    public boolean canUndo() {
        // Needs an entry before the pointer for undo to execute.
        return currentPointerIndex > 0;
    }

    public boolean canRedo() {
        // False with fewer than two entries or when the pointer is on the last entry.
        return actions.size() > 1 && currentPointerIndex < actions.size() - 1;
    }

    /**
     * 設定最大行為數
     */
    public void setActionLimit(int actionLimit) {
        // Stored as given, without the constructor's mapping; a limit of 0 empties the history and
        // sets the pointer to -1.
        this.actionLimit = actionLimit;

        int deleteCount = actions.size() - actionLimit;
        if (deleteCount <= 0) {
            return;
        }

        // Discard any redo tail, then keep the newest actionLimit entries and move the pointer to
        // the last one. With size 10, pointer 9 and limit 6, entries 4..9 remain and the
        // pointer becomes 5.
        actions.subList(currentPointerIndex + 1, actions.size()).clear();
        actions.subList(0, Math.max(0, actions.size() - actionLimit)).clear();
        ((ArrayList<Action>) actions).trimToSize();
        currentPointerIndex = actions.size() - 1;

        notifyCanUndoAndRedo();
    }

    /**
     * 清除行為編集紀錄
     */
    public void clearAllActions() {
        actions.clear();
        // Back to the starting state, so both flags report false.
        currentPointerIndex = -1;

        notifyCanUndoAndRedo();
    }

    public int getSize() {
        return actions.size();
    }

    public int getCurrentPointerIndex() {
        return currentPointerIndex;
    }

    public void setActionChangeListener(ActionChangeListener actionChangeListener) {
        this.actionChangeListener = actionChangeListener;
    }

    public interface ActionChangeListener {
        void canUndoNotify(boolean value);
        void canRedoNotify(boolean value);
    }
}
