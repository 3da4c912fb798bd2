/*
 * JDWP event kinds with their one-byte wire codes; find compares codes as unsigned bytes, so
 * find(-1) and find(255) both give Unknown, as does any code not listed.
 */
package com.oracle.javacard.jcdebugproxy.events;

/**
 * JDWP Event Kind.
 */
public enum Kind {
  SingleStep(1),
  BreakPoint(2),
  FramePop(3),
  Exception(4),
  UserDefined(5),
  ThreadStart(6),
  ThreadEnd(7),
  ClassPrepared(8),
  ClassUnloaded(9),
  ClassLoaded(10),
  FieldAccess(20),
  FieldModification(21),
  ExceptionCatch(30),
  MethodEntry(40),
  MethodExit(41),
  VMInit(90),
  VMDeath(99),
  Unknown(255);

  private byte code;

  Kind(int code) {
    this.code = (byte) code;
  }

  public byte code() {
    return code;
  }

  public static Kind find(int kind) {
    kind &= 0xff;
    for (Kind c: Kind.values()) {
      if ((0xff&c.code()) == kind) {
        return c;
      }
    }
    return Unknown;
  }
}
