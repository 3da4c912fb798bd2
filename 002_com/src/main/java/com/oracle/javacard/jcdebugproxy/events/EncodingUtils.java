/*
 * Serializes debugger requests into the byte messages sent to the card VM. Each message starts
 * with a one-byte type tag (breakpoint or stepping). A breakpoint tag is followed by one or more
 * 5-byte location ids from BreakPointsPool.locationToId. A step tag is followed by a step
 * descriptor, the target location from the suspended VM state, and a 16-bit filter id. One shared
 * instance is reached through getInstance, and createLocation builds Location objects from parsed
 * class and method debug info.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class EncodingUtils {
	
	public static final byte BREAKPOINTS_TYPE = 1;
	public static final byte STEPPING_TYPE = 2;

	private static EncodingUtils instance = new EncodingUtils();
	
	public static EncodingUtils getInstance(){
		return instance;
	}
	
	/**
	 * computes and writes os into toVm, returns event ID with which
	 * step request has been saved
	 * @return the ID of the step request's filter
	 * @throws IOException 
	 */
	public long encodeStepRequest(DataOutputStream toVm, VmState state, EventFilter filter) throws IOException {
		// The state check runs before anything is written, so a rejected request leaves no partial
		// message on the stream.
		if (state.getState() != VmState.State.SUSPENDED) 
			throw new IllegalArgumentException("Can step from suspended state only");
		toVm.write(STEPPING_TYPE);
		EventFilter.StepModifier step = (EventFilter.StepModifier) 
				filter.getModifier(EventManager.STEP_MODIFIER);	
		// Writes the step size and depth bytes, followed by the 5-byte next-line location that the
		// VM should stop at.
		step.writeForVM(toVm,state.findNextLineLocation());
		// Only the low 16 bits of the filter id go to the VM, but the full id is returned to the
		// caller.
		toVm.writeShort((short)filter.getID());
		return filter.getID();
	}

	public long encodeBreakPointRequest(DataOutputStream toVm, 
			Location location) throws IOException{
		long id = BreakPointsPool.locationToId(location);
		toVm.write(BREAKPOINTS_TYPE);
		// Each id is sent as one high byte (bits 32..39) and then a 4-byte int, and bits above 39
		// are dropped. For example, id 0x0100000002 becomes byte 0x01 followed by int 0x00000002.
		toVm.write((byte) (id >> 32));
		toVm.writeInt((int) id);
		return id;
	}
	
	public long encodeBreakPointRequest(DataOutputStream toVm, EventFilter filter)
		throws IOException{
		EventFilter.LocationModifier loc  
			= (EventFilter.LocationModifier) filter.getModifier(EventManager.LOCATION_MODIFIER);
		// The filter's id is overwritten with the location-derived id, which is the value the
		// clearing encoders later send.
		long id = encodeBreakPointRequest(toVm, loc.location);
		filter.setID(id);
		return id;
	}

	public void encodeClearStepRequest(DataOutputStream toVm,
			long id) throws IOException {
		// Carries the same tag and 16-bit id as the tail of encodeStepRequest, without the step
		// descriptor.
		toVm.write(EncodingUtils.STEPPING_TYPE);
		toVm.writeShort((short) id);
	}

	public void encodeBreakPoint(DataOutputStream toVm, long id) throws IOException {
		toVm.write(EncodingUtils.BREAKPOINTS_TYPE);
		toVm.write((byte) (id >> 32));
		toVm.writeInt((int) id);
	}

	public void encodeBreakPoints(DataOutputStream toVm,
			List<Location> toRm, int offset, int length) throws IOException {
		// Writes one tag for the whole batch, followed by a 5-byte id for each element from offset
		// to offset+length-1. No count is written, and indexes outside the list make get throw.
		toVm.write(EncodingUtils.BREAKPOINTS_TYPE);
		int upper = offset + length;
		for(int i = offset; i < upper;i ++){
			long id = BreakPointsPool.locationToId(toRm.get(i));
			toVm.write((byte) (id >> 32));
			toVm.writeInt((int) id);
		}
	}

	public static Location createLocation(ClassDebugInfo cl, MethodDebugInfo meth,
			long offset) {
		Location location = new Location();
		// The location is always tagged as a class, whatever the class kind.
		location.typeTag = ClassFileTokens.CLASS_TYPE;
		location.cl = cl;
		location.classId = cl.getClassID();
		location.meth = meth;
		location.methodId = meth.getID();
		location.offset = offset;
		return location;
	}

}
