package lib.image.action;

/**
 * One entry of an ActionController history. execute() restores the whole state the entry holds.
 */
public interface Action {
    void execute();
}
