/*
 * Holds RevNode objects in a doubly linked chain from ROOT to END in the ascending order given by
 * RevNode.compareTo, returning each node cast to the element type T. Ordered insertion happens in
 * the two-argument add, which sort also uses to move nodes found larger than their successor.
 * Positional get and remove walk from ROOT, and size() recounts the chain into the Size counter.
 * The list doubles as its own Iterator, with iterator(), hasNext, next and remove sharing one
 * cursor.
 */
package com.galsarex.obj_class;

import java.util.Iterator;
import java.util.LinkedList;

public class TsRevList<T> implements Iterator<T>, Iterable<T> {
    private int Size = 0;
    private boolean UniqueKey = false;
    private RevNode ROOT = null;
    private RevNode END = null;
    /**
     * One cursor for all iteration, because iterator() hands out this list itself.
     */
    private RevNode iterator_point = null;
    /**
     * True after any insert or removal, false after size() recounts, and set by sort to whether it
     * moved a node.
     */
    boolean isChange = false;

    public void dump() {
        System.out.println("=================Size " + Size + "=====================");
        RevNode now = ROOT;
        for (; now != null; now = now.next) {
            System.out.println(now.ts);
        }
        System.out.println("=================Size " + Size + "=====================");
    }

    public LinkedList<T> toArray() {
        LinkedList<T> bufferArray = new LinkedList<T>();
        RevNode now = ROOT;
        for (; now != null; now = now.next) {
            // Stores the node itself under an unchecked cast to T.
            bufferArray.add((T) now);
        }
        return bufferArray;
    }

    public int size() {
        RevNode now = ROOT;
        // An empty list returns 0 and leaves Size and isChange as they were.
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
        RevNode now = ROOT;
        if (now == null)
            return null;
        // Finds the tail by walking from ROOT rather than using END.
        for (; now != null; now = now.next) {
            if (now.next == null) {
                return (T) now;
            }
        }
        return null;
    }

    public boolean sort() {
        RevNode now = ROOT;
        boolean has_sort = false;
        // One forward pass that unlinks a node larger than its successor and reinserts it by
        // scanning onward; e.g. 4,1,2 moves 4 past 1 and 2 to give 1,2,4, and the loop resumes
        // from 4, now the tail.
        for (; now != null; now = now.next) {
            if (now.next != null) {
                // 由小到大排序
                if (now.compareTo(now.next) > 0) {
                    if (now.prev != null)
                        now.prev.next = now.next;
                    else
                        ROOT = now.next;
                    now.next.prev = now.prev;

                    // The scan start now.next is evaluated before add clears the node, and the
                    // Size-- offsets the count add adds back.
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
        RevNode r_obj = null;
        RevNode now = ROOT;
        // An empty list returns null before any walking.
        if (now == null)
            return null;
        // A negative index skips the loop and an index beyond the tail reaches the break below,
        // both returning null.
        for (; index >= 0; index--) {
            if (index == 0) {
                // The head branch also handles a single-node list by leaving ROOT null.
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
        RevNode now = ROOT;
        // Index 0 or below returns ROOT; an empty list or an index past the tail returns null.
        for (; index > 0; index--) {
            if (now != null && now.next != null)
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
     * When true, add rejects a node that compares equal to a stored one.
     */
    public void setUniqueKey(boolean uniqueKey) {
        UniqueKey = uniqueKey;
    }

    /**
     * Inserts in sorted position by scanning from the head.
     */
    public boolean add(RevNode now) {
        return (add(now, ROOT));
    }

    boolean add(RevNode add_obj, RevNode now) {
        // Any exception thrown by clear is swallowed, so insertion continues with the node as
        // clear left it.
        try {
            add_obj.clear();
        } catch (Exception e) {
        }
        isChange = true;
        // The first node becomes both ends whatever start node was passed.
        if (ROOT == null) {
            END = add_obj;
            ROOT = add_obj;
            Size++;
            return (true);
        }
        while (now != null) {
            // The cases match only -1, 0 and 1.
            switch (add_obj.compareTo(now)) {
                // add_obj is smaller than now, so it is linked just before it, becoming ROOT when
                // now has no predecessor.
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
                // Without UniqueKey an equal node falls into case 1 and ends up after its equals.
                case 0: // equal
                    if (UniqueKey == true)
                        return (false);
                case 1:
                    if (now.next != null) {
                        now = now.next;
                        // This break exits the switch only, and the loop moves on to the next
                        // node.
                        break;
                    } else {
                        // No larger node was found, so add_obj is appended and becomes END.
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
        // Rewinds the shared cursor, restarting any iteration already running.
        iterator_point = ROOT;
        return (this);
    }

    @Override
    public boolean hasNext() {
        // An empty list leaves the cursor null, so the first branch already answers false for it.
        if (iterator_point == null) {
            return (false);
        } else if (iterator_point.next != null) {
            return (true);
        } else if (iterator_point == END) {
            return ((END == null) ? false : true);
        } else if (iterator_point == ROOT) {
            return ((ROOT == null) ? false : true);
        }
        return (false);
    }

    @Override
    public T next() {
        // Returns the node under the cursor and steps forward; a null cursor would throw
        // NullPointerException, so hasNext must be true first.
        RevNode temp;
        temp = iterator_point;
        iterator_point = iterator_point.next;
        return ((T) temp);
    }

    @Override
    public void remove() {
        // Removes the node under the cursor, which after next() is the one after the element just
        // returned; prev and next are relinked independently, so a lone node leaves both ROOT and
        // END null, and the cursor moves to the successor saved before clear.
        isChange = true;
        RevNode temp = iterator_point.next;
        if (iterator_point.prev != null)
            iterator_point.prev.next = iterator_point.next;
        else
            ROOT = iterator_point.next;
        if (iterator_point.next != null)
            iterator_point.next.prev = iterator_point.prev;
        else
            END = iterator_point.prev;
        iterator_point.clear();
        iterator_point = temp;
        Size--;
    }
}
