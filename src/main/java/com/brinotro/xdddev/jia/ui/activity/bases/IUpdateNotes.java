/*
 * Callbacks for a full refresh or for updating notes by combinIds.
 */
package com.brinotro.xdddev.jia.ui.activity.bases;

import java.util.List;

public interface IUpdateNotes {
	public void refreshDown();
	public void updateNotes(List<String> combinIds);
}
