/*
 * Marker interface with no methods; implementers get no behavior from it.
 */
package com.galsarex.obj_class;

public interface FragmentInterface {
}
