/*
 * Declares an empty public class with no fields, methods or declared supertype.
 */
package com.brinotro.xdddev.jia.newadd.adapter;

public class ApplayClassAdapter {
}
