/*
 * Each constant binds the before and after listener types and bytecode mnemonic that monitor
 * instrumentation uses for enter or exit.
 */
package com.ibm.contest.instrumentation.methodhandling;

import com.ibm.contest.ListenerType;

enum MonitorOp {
  ENTER(true), 
  EXIT(false);

  final ListenerType beforeType, afterType;
  final String origCmd;
  MonitorOp(boolean isEnter) {
    if (isEnter) {
      beforeType = ListenerType.BEFORE_MONITOR_ENTER;
      afterType = ListenerType.AFTER_MONITOR_ENTER;
      origCmd = "monitorenter";
    } else {
      beforeType = ListenerType.BEFORE_MONITOR_EXIT;
      afterType = ListenerType.AFTER_MONITOR_EXIT;
      origCmd = "monitorexit";
    }
  }
}
