/*
 * Starts a fresh HomeListTask with kind 0 for the same fragment, context and drawer section as the
 * given task. Both kind branches do the same thing.
 */
package app.actions;

import android.content.Context;
import android.view.View;

import listeners.ClickListenerBase;
import ch.drareren.naturalist.util.DrawerSection;

public final class TaskClickListener extends ClickListenerBase {
  public final int kind;
  public final HomeListTask task;

  public TaskClickListener(HomeListTask task, int kind) {
    super();
    this.kind = kind;
    this.task = task;
  }

  @Override
  public final void onSingleClick(View v) {
    int kind = this.kind;
    HomeListTask task = this.task;
    switch (kind) {
        case 0:
          // A new task is built on each click because an AsyncTask instance can be executed only
          // once.
          new HomeListTask((HomeFragment) task.target, (Context) task.input, 0).execute(new DrawerSection[]{(DrawerSection) task.value});
          return;
    default:
          new HomeListTask((HomeFragment) task.target, (Context) task.input, 0).execute(new DrawerSection[]{(DrawerSection) task.value});
          return;
      }
  }
}
