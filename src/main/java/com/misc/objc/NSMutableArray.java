package com.misc.objc;

/**
 * A mutable array. DorvivelLib only declares fields of this type and never uses them, so it
 * has no members.
 */
public class NSMutableArray {
}
