/*
 * Keeps Node objects in a doubly linked chain from ROOT to END, ordered ascending by
 * Node.compareTo, and hands each node back cast to the element type T. The two-argument add does
 * all insertion by scanning forward from a start node, and sort reuses it to move out-of-order
 * nodes. Index-based get and remove walk from ROOT, while size() recounts the chain rather than
 * trusting the running Size counter. The list is also its own Iterator, so iterator(), hasNext,
 * next and remove share one cursor field.
 */
package com.galsarex.obj_class;

import java.util.Iterator;
import java.util.LinkedList;

public class TsList<T> implements Iterator<T>, Iterable<T> {
    /**
     * Running count adjusted by each insert and removal; size() overwrites it with a fresh count
     * of the chain.
     */
    private int Size = 0;
    private boolean UniqueKey = false;
    private Node ROOT = null;
    private Node END = null;
    /**
     * Single cursor shared by every iteration, since iterator() returns this list rather than a
     * new object.
     */
    private Node iterator_point = null;
    /**
     * Set to true by every insert and removal, cleared by size() after a recount, and set by sort
     * to whether it moved anything.
     */
    boolean isChange = false;

    public void dump() {
        System.out.println("=================Size " + Size + "=====================");
        Node now = ROOT;
        for (; now != null; now = now.next) {
            System.out.println(now.ts);
        }
        System.out.println("=================Size " + Size + "=====================");
    }

    public LinkedList<T> toArray() {
        LinkedList<T> bufferArray = new LinkedList<T>();
        Node now = ROOT;
        for (; now != null; now = now.next) {
            // The node itself is stored, cast to T; the cast is unchecked, so a type mismatch only
            // shows up where the caller uses the element.
            bufferArray.add((T) now);
        }
        return bufferArray;
    }

    public int size() {
        Node now = ROOT;
        // On an empty list it returns 0 without touching Size or isChange.
        if (now == null)
            return 0;
        Size = 0;
        for (; now != null; now = now.next) {
            Size++;
        }
        isChange = false;
        return (Size);
    }

    public T getLastItem() {
        Node now = ROOT;
        if (now == null)
            return null;
        // Walks from ROOT to the node whose next is null instead of reading END.
        for (; now != null; now = now.next) {
            if (now.next == null) {
                return (T) now;
            }
        }
        return null;
    }

    public boolean sort() {
        Node now = ROOT;
        boolean has_sort = false;
        // One forward pass: a node greater than its successor is unlinked and reinserted by
        // scanning from that successor, and the loop continues from the moved node's new place, so
        // nodes it jumped over are not re-examined; e.g. 2,5,3,4 moves 5 past 3 and 4 to give
        // 2,3,4,5.
        for (; now != null; now = now.next) {
            if (now.next != null) {
                // 由小到大排序
                if (now.compareTo(now.next) > 0) {
                    System.out.println("Find " + now.ts + " > " + now.next.ts);
                    if (now.prev != null)
                        now.prev.next = now.next;
                    else
                        ROOT = now.next;
                    now.next.prev = now.prev;

                    // now.next is read as the scan start before add calls clear on the node; add
                    // counts the node again, which the Size-- below cancels.
                    add(now, now.next);
                    Size--;
                    has_sort = true;
                }
            }
        }
        isChange = has_sort;
        return (has_sort);
    }

    public T remove(int index) {
        Node r_obj = null;
        Node now = ROOT;
        // Counts index down while stepping forward; a negative index skips the loop and an index
        // past the tail breaks out below, both returning null.
        for (; index >= 0 && now != null; index--) {
            if (index == 0) {
                // Head, tail and middle nodes are unlinked differently; the head branch also
                // covers a one-node list, where ROOT becomes null.
                if (ROOT == now) {
                    ROOT = now.next;
                    if (ROOT != null)
                        ROOT.prev = null;
                } else if (END == now) {
                    END = now.prev;
                    END.next = null;
                } else {
                    // 如果同時存在前跟後
                    if ((now.prev != null) && (now.next != null)) {
                        now.prev.next = now.next;
                        now.next.prev = now.prev;
                    }
                }
                r_obj = now;
                // The node is returned after clear has been called on it.
                now.clear();
                Size--;
                isChange = true;
                break;
            }
            if (now.next != null)
                now = now.next;
            else
                break;
        }
        return (T) r_obj;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        Node now = ROOT;
        // Index 0, or any negative index, returns ROOT itself; running off the tail returns null.
        for (; index > 0 && now != null; index--) {
            if (now.next != null)
                now = now.next;
            else
                return null;
        }
        if (now != null)
            return (T) now;
        else
            return null;
    }

    public boolean isUniqueKey() {
        return UniqueKey;
    }

    /**
     * When true, add refuses a node that compares equal to one already stored.
     */
    public void setUniqueKey(boolean uniqueKey) {
        UniqueKey = uniqueKey;
    }

    /**
     * Scans from the head so the node lands in sorted position.
     */
    public boolean add(Node now) {
        return (add(now, ROOT));
    }

    /**
     * Walks to the last node and records it as END; ROOT is dereferenced directly, so the list
     * must not be empty.
     */
    void ReFindEND() {
        Node max = ROOT;
        for (; max.next != null; max = max.next) {

        }
        END = max;
    }

    /**
     * Returns true once add_obj is linked in, false when UniqueKey rejects an equal node or the
     * start node is null on a non-empty list.
     */
    boolean add(Node add_obj, Node now) {
        add_obj.clear();
        isChange = true;
        // The first node becomes both ROOT and END, whatever start node was given.
        if (ROOT == null) {
            System.out.println("ROOT");
            END = add_obj;
            ROOT = add_obj;
            Size++;
            return (true);
        }
        while (now != null) {
            // Only the results -1, 0 and 1 are matched by the cases.
            switch (add_obj.compareTo(now)) {
                // Scanning from ROOT over a sorted chain, now is the first node greater than
                // add_obj, so add_obj goes directly in front of it.
                case -1:
                    if (now.prev != null) {
                        now.prev.next = add_obj;
                        add_obj.prev = now.prev;
                        add_obj.next = now;
                        now.prev = add_obj;
                        Size++;
                        return (true);
                    } else {
                        // 由於是-1 且prev == ROOT
                        //----( ROOT ) ----A1-A2----ADD
                        //----ADD----( ROOT ) ----A1-A2
                        ROOT.prev = add_obj;
                        add_obj.next = ROOT;
                        ROOT = add_obj;
                        Size++;
                        return (true);
                    }
                // Without UniqueKey an equal node falls through to case 1 and is placed after
                // existing equal nodes; adding 3 to 1,3,5 passes the old 3 and stops at 5, giving
                // 1,3,3,5.
                case 0: // equal
                    if (UniqueKey == true)
                        return (false);
                case 1:
                    if (now.next != null) {
                        now = now.next;
                        // break leaves only the switch, so the while loop compares add_obj with
                        // the next node.
                        break;
                    } else {
                        // Reaching the tail without finding a larger node appends add_obj and
                        // makes it END.
                        now.next = add_obj;
                        add_obj.prev = now;
                        END = add_obj;
                        Size++;
                        return (true);
                    }
            }
        }
        return (false);
    }

    public Iterator<T> iterator() {
        // Resets the shared cursor and returns this list, so starting a second loop restarts any
        // loop already in progress.
        iterator_point = ROOT;
        return (this);
    }

    @Override
    public boolean hasNext() {
        // On an empty list the cursor and ROOT are both null, so this check answers false.
        if (iterator_point == ROOT) {
            return ((ROOT == null) ? false : true);
        }
        if (iterator_point == null) {
            return (false);
        } else if (iterator_point.next != null) {
            return (true);
        } else if (iterator_point == END) {
            return ((END == null) ? false : true);
        }
        return (false);
    }

    @Override
    public T next() {
        // Returns the node under the cursor and advances; call only after hasNext is true, as a
        // null cursor makes the field read throw NullPointerException.
        Node temp;
        temp = iterator_point;
        iterator_point = iterator_point.next;
        return ((T) temp);
    }

    @Override
    public void remove() {
        // Removes the node the cursor points at, which after next() is the one following the
        // element just returned, then moves the cursor to the successor saved in temp before clear
        // runs.
        isChange = true;
        Node temp = iterator_point.next;
        if (iterator_point == ROOT) {
            ROOT = iterator_point.next;
            if (ROOT != null)
                ROOT.prev = null;
        } else if (iterator_point == END) {
            END = iterator_point.prev;
            END.next = null;
        } else if ((iterator_point.prev != null) && (iterator_point.next != null)) {
            iterator_point.prev.next = iterator_point.next;
            iterator_point.next.prev = iterator_point.prev;
        }
        iterator_point.clear();
        iterator_point = temp;
        Size--;
    }
}
