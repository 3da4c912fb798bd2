/*
 * Counts the active exception requests that want caught and uncaught exceptions and sends the VM
 * two flags saying whether any request needs each, both when a request is set and when one is
 * cleared.
 */
package com.oracle.javacard.jcdebugproxy.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class ExceptionHandler extends StateEventHandler {
  int reportCaughtCount;
  int reportUncaughtCount;

  public ExceptionHandler() {
    super(EventManager.KIND_EXCEPTION);
  }

  @Override
  protected boolean addRequest(EventFilter filter) {
    super.addRequest(filter);
    EventFilter.ExceptionModifier mod =
      (EventFilter.ExceptionModifier)filter.getModifier
      (EventManager.EXCEPTION_MODIFIER);
    // A filter without an exception modifier still goes to the superclass but returns false and
    // changes no count.
    if (mod == null) return false;
    if (mod.reportCaught) reportCaughtCount++;
    if (mod.reportUncaught) reportUncaughtCount++;
    return true;
  }

  @Override
  protected boolean cleared(EventFilter filter) {
    EventFilter.ExceptionModifier mod =
      (EventFilter.ExceptionModifier)filter.getModifier
      (EventManager.EXCEPTION_MODIFIER);
    if (mod != null) {
      if (mod.reportCaught) reportCaughtCount--;
      if (mod.reportUncaught) reportUncaughtCount--;
    }
    return true;
  }

  @Override
  protected void writeClearArguments(DataOutputStream toVm, EventFilter filter)
    throws IOException {
    // Flags come from the counts as they stand, e.g. requests (caught) and (caught, uncaught) give
    // counts 2 and 1; after the second is cleared, 1 and 0 give true, false.
    toVm.writeBoolean(reportCaughtCount > 0);
    toVm.writeBoolean(reportUncaughtCount > 0);
  }

  @Override
  protected synchronized void writeArguments(DataOutputStream toVm,
                                             EventFilter filter) throws
    IOException {
    super.writeArguments(toVm, filter);
    toVm.writeBoolean(reportCaughtCount > 0);
    toVm.writeBoolean(reportUncaughtCount > 0);
  }

  @Override
  public synchronized void clear() throws Exception {
    super.clear();
    reportCaughtCount = 0;
    reportUncaughtCount = 0;
  }
}
