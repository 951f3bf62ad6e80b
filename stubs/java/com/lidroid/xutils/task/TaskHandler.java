// Stand-in for xUtils' TaskHandler: something whose running loads can be paused and resumed.
package com.lidroid.xutils.task;

public interface TaskHandler {

    void pause();

    void resume();
}
