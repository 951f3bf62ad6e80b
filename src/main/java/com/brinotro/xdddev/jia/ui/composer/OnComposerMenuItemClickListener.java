/*
 * Receives the tapped entry's id, or -1 for taps outside the grid cells.
 */
package com.brinotro.xdddev.jia.ui.composer;

public interface OnComposerMenuItemClickListener {

    public void onMenuItemClick(int menuItemId);

}
