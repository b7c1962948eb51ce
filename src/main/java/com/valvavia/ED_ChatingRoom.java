/*
 * An IpartFragment subclass that adds no members or behaviour of its own.
 */
package com.valvavia;

import com.galsarex.part.IpartFragment;

public class ED_ChatingRoom extends IpartFragment {
}
