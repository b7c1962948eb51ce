/*
 * Serializable node that carries a timestamp in milliseconds, an unread count, and package-private
 * prev and next links, which clear() drops. compareTo orders nodes by unread_count, largest first,
 * when IMV3ChatListFragment.ltype is 4, and otherwise by ts, newest first. For example, ts 2000
 * against 1000 returns -1, so 2000 sorts ahead.
 */
package com.galsarex.obj_class;

import com.ed.mvc.fragment.IMV3ChatListFragment;

import java.io.Serializable;

public class RevNode implements Serializable,Comparable<RevNode>{
    RevNode prev=null;
    RevNode next=null;
    public long ts;     //ts以ms為單位
    public int unread_count=0;

    public RevNode(long ts){
        this.ts=ts;
    }

    public RevNode(){

    }

    /**
     * Drops only this node's own links. Neighbours that still point at this node keep those links.
     */
    public void clear(){
        if(prev!=null)
            prev=null;
        if(next!=null)
            next=null;
    }


    @Override
    public int compareTo(RevNode another) {
        if(IMV3ChatListFragment.ltype==4){
            if(unread_count<another.unread_count)
                return 1;
            else if(unread_count>another.unread_count)
                return -1;
        }else{
            if(ts<another.ts)
                return 1;
            else if(ts>another.ts)
                return -1;
        }
        return 0;
    }
}
