/*
 * Value holder for one menu entry: the id reported when it is tapped, its icon drawable resource
 * and its label text.
 */
package com.brinotro.xdddev.jia.ui.composer;

class ComposerMenuItem {

    public int           id;

    public int           iconResource;

    public CharSequence  label;

    public ComposerMenuItem(final int id, final int iconResource, final CharSequence label) {
        this.id = id;
        this.iconResource = iconResource;
        this.label = label;
    }
}
