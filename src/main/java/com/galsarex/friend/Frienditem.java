package com.galsarex.friend;

import com.galsarex.obj_class.FriendInfo;

/**
 * One row of the friend lists (favourites, block list, private list). It has the same fields as
 * FriendInfo, so it is a FriendInfo.
 */
public class Frienditem extends FriendInfo {
}
