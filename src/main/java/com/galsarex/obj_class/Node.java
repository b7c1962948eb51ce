package com.galsarex.obj_class;

import java.io.Serializable;

/**
 * Element of TsList, ordered by ts from oldest to newest. RevNode is its newest-first twin.
 */
public class Node implements Serializable,Comparable<Node>{
    Node prev=null;
    Node next=null;
    public long ts;     //ts以ms為單位

    public Node(long ts){
        this.ts=ts;
    }

    /**
     * Only clears this node's own links. Neighbours keep their pointers to it.
     */
    public void clear(){
        prev=null;
        next=null;
    }

    /**
     * Ascending by ts. Returns only -1, 0 or 1, as TsList.add needs.
     */
    @Override
    public int compareTo(Node another) {
        if(ts<another.ts)
            return -1;
        else if(ts>another.ts)
            return 1;
        return 0;
    }
}
