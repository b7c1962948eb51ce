package lib.image.processing.view;

/**
 * An editing layer with its own session: open starts it, close keeps the edits, cancel drops them;
 * undo and redo step through the edits of the open session.
 */
public interface EditableView {
    void openEditor();

    void closeEditor();

    void cancelEditor();

    void undo();

    void redo();
}
