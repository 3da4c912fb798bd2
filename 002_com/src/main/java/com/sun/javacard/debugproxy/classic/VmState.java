package com.sun.javacard.debugproxy.classic;

import com.oracle.javacard.jcdebugproxy.DebugProxyMain;
import com.oracle.javacard.jcdebugproxy.events.OnCardEvent;
import com.oracle.jcdebugproxy.tools.util.TwoWayHashmap;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.types.Location;

import java.util.ArrayList;
import java.util.LinkedList;

public class VmState {

	private int suspendCounter = 0;

	private final LinkedList<OnCardEvent> eventQueue = new LinkedList<OnCardEvent>();

	public VmState(VMClassPool pool) {
        this.pool = pool;
    }

	/**
	 * increments suspend counter.
	 *
	 * @return a new suspend count
	 */
	synchronized public int suspend() {
		return ++suspendCounter;
	}

	/**
	 * decrements suspend counter.
	 *
	 * @return a new suspend count
	 */
	synchronized public int resume() {
		// The count never drops below zero, so an extra resume with nothing suspended still
		// returns 0.
		if (suspendCounter > 0) {
			--suspendCounter;
		}
		return suspendCounter;
	}

	/**
	 * @return a number of times suspend-resume; suspendCount == 0 means that vm
	 *         is not suspended. 1 means a single suspend event was not followed
	 *         by explicit resume
	 */
	synchronized public int getSuspendCount() {
		return suspendCounter;
	}

	public void setState(State state) {
		// UNCHANGED is never stored, so the current state and cached stack are left exactly as
		// they are.
		if (state == State.UNCHANGED)
			return;

		Log.LOG(3, "VM STATE:" + state + " *** stack = null;");

		synchronized (this) {
			this.state = state;

			/* reset stack */
			stack = null;
			notifyAll();
		}
	}

	public State getState() {
		synchronized (this) {
			return state;
		}
	}

	public void setStack(long[] stack) {
		synchronized (this) {
			this.stack = convertStack(stack);
			notifyAll();
		}
	}

	public Location[] getStack() {
		synchronized (this) {
			if(DebugProxyMain.isInIdeDebugger()){
				// In the IDE debugger this never blocks, so a suspended VM with no stack yet fails
				// at once with code 101.
				if (stack == null && state == State.SUSPENDED) {
					Log.LOG(3, "TODO: maybe ask VM for stack - VMPacketHandler.CommandCode.GET_STACK?");
					throw new InvalidRequestException(
							(short) 101,
							"(stack == null) && (state == State.SUSPENDED)");
				}
			} else {
				// In JDB mode the caller blocks until setStack or setState calls notifyAll; any
				// state other than SUSPENDED ends the wait and leads to the exception below.
				while (stack == null && state == State.SUSPENDED) {
					/* block till stack is retrieved and set */
					try {
						Log.LOG(3, "JDB mode => block current thread (" + Thread.currentThread().getName() + ") until setStack is called");
						wait();
					} catch (InterruptedException e) {
						throw new IllegalStateException("cannot get stack");
					}
				}
			}

			if (state == State.SUSPENDED) {
				return stack;
			} else {
				throw new IllegalStateException("VM is not suspended");
			}
		}
	}

	/**
	 *
	 * @param stack
	 *            - a long value including package ID and code offset; although
	 *            32bits interlal interpreter references are supported, it is an
	 *            edge case usage that can be safely neglected here
	 * @return a human friendly readable context information
	 */
	private Location[] convertStack(long[] stack) {
		ArrayList<Location> list = new ArrayList<Location>();
		// An empty array skips conversion and validation and returns an empty Location array.
		if (stack.length > 0) {
			for (int i = 0; i < stack.length; i++) {
				// The package ID sits in bits 32 and up, and the narrowing cast keeps only its low
				// 8 bits; for example 0x0000000300001A2B gives package 3.
				byte packageId = (byte) (stack[i] >> 32);
				// Since ~0L has every bit set, this masks nothing, and the int cast alone keeps
				// the low 32 bits; in the example that is offset 0x1A2B.
				int offset = (int) (stack[i] & ~0L);

				System.out.println("*convertStack: " + packageId + ":" + offset);
				/* create a new package entry if necessary */
				pool.doesPackageExist("convertStack", packageId, null);

				// Only frames below the top are return points, so they are moved back 3 bytes to
				// land inside the invoke that made the call; offset 0x1A2B becomes 0x1A28.
				if (i != 0) {
					/*
					 * for all but top of the stack - adjust location of a call
					 * attempt back to an invoke instruction
					 */
					offset -= 3;
				}

				Location frame = pool.getLocation(packageId, offset);

				if (frame != null) {
					list.add(frame);
					System.out.println("*" + frame.meth.getName());
				}
			}

			/*
			 * filter out system calls - look from the end, do not respect
			 * top/bottom order
			 */
			for (int i = list.size() - 1; i >= 0; i--) {
				/* filter out only the package(s) with system calls */
				if (pool.isSystem(list.get(i).cl))
					list.remove(i);
			}

			validateStackTrace(list);
		}

		return list.toArray(new Location[list.size()]);
	}

	private void validateStackTrace(ArrayList<Location> stacktrace) {
		if (stacktrace.size() <= 0) {
			Log.LOG(3, "converted stacktrace is 0 length (an error if a BP event)");
			return;
		}

		for (int i = 0; i < stacktrace.size(); i++) {
			Location l = stacktrace.get(i);

			int pId = l.cl.getPackageID();
			boolean exists = pool.doesPackageExist("vadlidte stacktrace failed:", pId, null);

			// Only a head frame with an unknown package is logged, because the IDE starts from
			// that frame.
			if (exists == false && i == 0) {
				Log.LOG(1, "Error: converted stacktrace head is corrupt (id: "
						+ pId + "). IDE may go into undefined mode.");
			}
		}
	}

	public VMClassPool classes() {
		return pool;
	}

	/**
	 * Finds the location of the next line after the suspend, using methods/lines
	 * info retrieved from CAP and taking an upper gross boundary. Possible
	 * failures:<br>
	 * <li>if there are several statements in a line - missing breakpoints in
	 * the middle of the line</li> <br>
	 *
	 * @return location of a next instruction after suspend
	 */
	public long findNextLineLocation() {
		// Frame 0 is the innermost call; a 0xFF package ID makes this read frame 1 instead, so the
		// stack needs at least two frames in that case.
		Location pos = getStack()[0]; /* retrieve last call first */
		if (pos.cl.getPackageID() == 0xFF)
			pos = getStack()[1]; /* skip duplicate */

		int[][] lines = pos.meth.getBreakableLineNumbers();
		/* [i][0] - line number; [i][1] - method offset of the line start */
		int nextLine = -1;

		// This finds the last line whose start offset is at or before pos.offset, then picks the
		// line after it; if no line matches, nextLine stays -1 and the indexing below fails.
		for (int i = lines.length - 1; i >= 0; i--) {
			if (pos.offset >= lines[i][1]) {
				/* find matching line look from the end */

				nextLine = i + 1; /* select next line */
				break;
			}
		}

		// The result uses the same layout convertStack decodes: package ID in bits 32 and up, code
		// offset in the low 32 bits.
		long loc = ((long) pos.cl.getPackageID()) << 32;

		int offset = pos.meth.getCodeOffset();
		/*
		 * end by method offset if outside of boundaries, otherwise by the next
		 * line
		 */
		if (nextLine == lines.length) {
			offset += pos.meth.getCodeAttributeLength();
		} else {
			offset += lines[nextLine][1];
		}

		loc |= offset;
		return loc;
	}

	/**
	 * The live queue itself is returned, not a copy, and no lock is held, so callers must
	 * coordinate access themselves.
	 */
	public LinkedList<OnCardEvent> eventQueue() {
		return eventQueue;
	}

	public static enum State {
		RUNNING((byte) 1), SUSPENDED((byte) 2), UNCHANGED((byte) 0x80), UNKNOWN(
				(byte) 0xFF);

		private static final int CHANGE_REQUESTED_MASK = 0x80;

		private byte code;

		private State(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static State findByCode(byte code) {
			for (State state : State.values()) {
				if (code == state.code)
					return state;
			}

			// Any code not listed above with bit 0x80 set counts as UNCHANGED; every other code
			// becomes UNKNOWN.
			if ((code & CHANGE_REQUESTED_MASK) != 0) {
				return UNCHANGED;
			}

			return UNKNOWN;
		}
	}

	public synchronized int getNextRequestCounter() {
		vmStateRequestCounter = vmStateRequestCounter + 1;
		return vmStateRequestCounter;
	}

	public synchronized long createProxyNameSpaceRequestID() {
		// Setting bit 40 keeps these IDs apart from VM request IDs. The counter is static, so it
		// is shared by every VmState, while the lock taken is only this instance's.
		return (requestID += 1) | (1l << 40); // make Request ID unique, i.e. VM can't generate that value by itself
	}

	/*
	 * this map provides mapping between VM interpretation of requests (VMs can
	 * generate req Ids that are already in use)and IDE interpretation
	 */
	private TwoWayHashmap<Long, Integer> requestIdMap = new TwoWayHashmap<Long, Integer>();
	private int nextIDERequestId = 0;
	private static long requestID = 0;

	/**
	 * Each new VM request ID gets the next IDE number starting from 0, and a repeated ID gets back
	 * the number it was given first.
	 */
	public int getIDERequestId(long id) {
		Integer ret = requestIdMap.getValue(id);
		if (ret == null) {
			/* generate a new mapping */
			requestIdMap.add(id, nextIDERequestId);
			nextIDERequestId++;

			ret = requestIdMap.getValue(id);
		}

		return ret;
	}

	public long getVMRequestId(int id) {
		return requestIdMap.getKey(id);
	}

	private int vmStateRequestCounter = 0;
	private State state = State.RUNNING;
	private Location[] stack;
    public VMClassPool pool;

}
