/*
 * Represents one debugger event request: its kind, suspend policy, id, lifecycle state, modifiers
 * stored by modifier type, and an ordered list of filter entries. An event passes filter only when
 * every entry accepts it, so a filter with no entries accepts everything. The modifier classes
 * parse their payload from the debugger's input stream, and StepModifier and LocationModifier also
 * produce the data sent toward the VM. Class matching accepts a leading '*' for a suffix, a
 * trailing '*' for a prefix, or otherwise an exact name.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EventFilter {
	
	public static final byte STEP_MIN = 0;
	public static final byte STEP_LINE = 1;

	public static final byte STEP_INTO = 0;
	public static final byte STEP_OVER = 1;
	public static final byte STEP_OUT  = 2;
	
	public enum State{Disabled,
		EnablingInProcess, Enabled, 
		DisablingInProcess};
		
	public State state = State.Disabled;
	
	private byte suspendPolicy;
	
	public byte getSuspendPolicy() {
		return suspendPolicy;
	}

	public void setSuspendPolicy(byte suspendPolicy) {
		this.suspendPolicy = suspendPolicy;
	}

	private Kind kind;
	
	/**
	 * Slots are indexed by the modifier's type byte, so types must lie in 0..10 or addModifier
	 * throws. A second modifier of the same type replaces the first.
	 */
	private EventModifier modifiers[] = new EventModifier[11];
	
	public void addModifier(EventModifier current){
		modifiers[current.type] = current;
	}
	
	public EventModifier getModifier(int type){
		return modifiers[type];
	}

	public void addException(VMClassPool pool, DataInputStream in) throws IOException {
		ExceptionModifier current = new ExceptionModifier(pool);
		current.read(EventManager.EXCEPTION_MODIFIER, in);
		// The exception modifier is both stored as a modifier and appended to the entries, so it
		// also takes part in filter().
		entries.add(current);
		addModifier(current);
	}

	void addInstanceFilter(int value) {
		
	}

	public void setKind(Kind kind) {
		this.kind = kind;
	}
	
	public Kind getKind(){
		return kind;
	}

	public void addStatic(final boolean value) {
		// A constant entry that makes the filter accept all events (true) or reject all events
		// (false).
		entries.add(new FilterEntryImpl("(" + value + ")") {
			@Override
			public boolean filter(OnCardEvent event) {
				return value;
			}
		});
	}

	public abstract static class FilterEntryImpl implements FilterEntry {
		private String toString;
		public FilterEntryImpl(String toString) {
			this.toString = toString;
		}
		public String toString() {
			return toString;
		}
	}

	public static class EventModifier {
		byte type;
		public void read(byte type, DataInputStream in)throws IOException{
			this.type = type;
		}
		public void write(DataOutputStream ps)throws IOException{
			
		}
	}

	static class CountModifier extends EventModifier{
		
		private int count;
		private int reached;
		
		public void read(byte type, DataInputStream in)
			throws IOException {
			this.type = type;
			// count keeps the original value so that resetCount can restore reached after it has
			// been decremented.
			count = reached = in.readInt();
		}
		
		public void resetCount(){
			reached = count;
		}
		
		public boolean skipEventAndResumeVM(){
			// Starting from reached = 3, three decrements bring it to 0, where events stop being
			// skipped. One more decrement gives -1, which decrementCount never goes below, and
			// skipping resumes from then on.
			return reached != 0;
		}
		
		public void decrementCount() {
			if(reached > -1)
				reached--;
		}
		
		public void setCount(int newCount){
			reached = count = newCount;
		}
		
		public int getCount(){
			return count;
		}
	}
	
	public static class ExceptionModifier extends EventModifier 
		implements FilterEntry{
		public int exceptionOrNull;
		public boolean reportCaught;
		public boolean reportUncaught;
		
		private VMClassPool pool;
		
		public ExceptionModifier(VMClassPool pool){
			this.pool = pool;
			type = EventManager.EXCEPTION_MODIFIER;
		}
		
		public void read(byte type, DataInputStream in)
			throws IOException {
			super.read(type, in);
			exceptionOrNull = in.readInt();
			reportCaught = in.readBoolean();
			reportUncaught = in.readBoolean();
		}
		
		public void write(DataOutputStream ps) throws IOException{
			super.write(ps);
		}
		
		public boolean filter(OnCardEvent event) {
			// A caught exception is recognised by a non-null catchLocation. Events whose caught
			// state is not requested are rejected before the type check.
			if((reportCaught && event.catchLocation!= null) ||
					(reportUncaught && event.catchLocation == null)){
				// type filter
				return checkType(event.exceptionType);
			}
			return false;
		}

		private boolean checkType(ClassDebugInfo info) {
			// An event without exception type information passes the type check.
			if(info == null) return true;
			// A class id of 0 matches any exception class, and otherwise the class must match
			// exactly or through an ancestor.
			if(exceptionOrNull == 0 || info.getClassID() == exceptionOrNull){
				return true;
			}
			// walk up the superclass chain
			String parent = info.getSuperClass();
			// The walk recurses once per ancestor and fails when the chain ends, when no pool was
			// supplied, or when a superclass cannot be found in the pool.
			if(parent == null || pool == null) return false;
			ClassDebugInfo cl 
				= pool.getClassBySignature(VMClassPool.getJNISignature(parent));
			return (cl != null && checkType(cl));
		}
	}

	public static class StepModifier extends EventModifier{
		
	    int size;
	    int depth;
	    
		public void read(byte type, DataInputStream in) throws IOException {
			this.type = type;
			// A leading int of -1 aborts the read, and any other value is discarded.
			if(in.readInt() == -1) throw new IOException("Read failed");
			size = in.readInt();
			depth = in.readInt();
		}

		public void writeForVM(DataOutputStream out, long until) throws IOException {
			// If any of bits 40..47 of until is set, the requested size and depth are replaced by
			// STEP_LINE and STEP_OUT. The replacement stays in this modifier's fields for later
			// writes.
			if((until & 0xFF0000000000L ) !=0) {
				size = STEP_LINE;
				depth = STEP_OUT;
			}
			// Layout: size byte, depth byte, then the 5-byte location split the same way as
			// breakpoint ids.
			out.write((byte) size);
			out.write((byte) depth);
			out.write((byte) (until >> 32));
			out.writeInt((int) until);
		}

	}
	

	public static class LocationModifier extends EventModifier{
		
		public Location location = new Location();
		
		public void read(byte type, DataInputStream in) throws IOException {
			this.type = type;
			location.read(in);
		}
		
		public void write( DataOutputStream out) throws IOException {
			location.write(out);
		}
		
	}

	/**
	 * -1 until an id is assigned through setID.
	 */
	private long id = -1;
	private ArrayList<FilterEntry> entries 
		= new ArrayList<EventFilter.FilterEntry>();
	
	interface FilterEntry {
		boolean filter(OnCardEvent event);
	}

	public void addThreadFilter(final int threadID) {
		entries.add(new FilterEntryImpl("(thread " + Integer.toHexString(threadID) + ")") {
			@Override
			public boolean filter(OnCardEvent event) {
				return event.threadID == threadID;
			}
		});
	}

	public void addClassMatch(final String regExp) {
		entries.add(createClassMatcher(regExp));
	}

	public void addClassExclude(String regExp) {
		final FilterEntry match = createClassMatcher(regExp);
		entries.add(new FilterEntryImpl("(not " + match + ")") {
			@Override
			public boolean filter(OnCardEvent event) {
				return !match.filter(event);
			}
		});
	}

	/**
	 * Uses the event's class info first and the location's class second. When neither gives a
	 * name, the result is "", which only matches "*", a bare prefix pattern, or an exact empty
	 * name.
	 */
	static String getClassName(OnCardEvent event) {
		String name = "";
		if(event.clInfo != null){
			name = event.clInfo.getClassName();
		} else if(event.location != null){
			name = event.location.cl.getClassName();
		}
		return name == null ? "" : name;
	}

	FilterEntry createClassMatcher( String regExp) {
		FilterEntry result = null;
		// "*Applet" matches names ending in "Applet", and "com.x.*" matches names starting with
		// "com.x.". A pattern such as "*a*" takes this branch, so the trailing '*' stays literal
		// in the suffix.
		if(regExp.startsWith("*")){
			final String suffix = regExp.substring(1);
			result = new FilterEntryImpl("(class-match \"" + regExp + "\")") {
				@Override
				public boolean filter(OnCardEvent event) {
					String name = getClassName(event);
					return name.endsWith(suffix);
				}
			};
		} else if ( regExp.endsWith("*")){
			final String prefix = regExp.substring(0, regExp.length() - 1);
			result = new FilterEntryImpl("(class-match \"" + regExp + "\")") {
				@Override
				public boolean filter(OnCardEvent event) {
					return getClassName(event).startsWith(prefix);
				}
			};
		} else {
			result = new FilterEntryImpl("(class-equal \"" + regExp + "\")") {
				@Override
				public boolean filter(OnCardEvent event) {
					return getClassName(event).equals(regExp);
				}
			};
		}
	return result;
	}

	public boolean hasCountModifier() {
		return modifiers[EventManager.COUNT_MODIFIER] != null;
	}

	public boolean filter(OnCardEvent event) {
		for (FilterEntry e : entries) {
			// Entries are checked in the order they were added, and the first rejection stops the
			// loop.
			if(!e.filter(event)) return false;
		}
		return true;
	}

	public long getID() {
		return id;
	}
	
	public void setID(long id){
		this.id = id;
	}
	
	/**
	 * Produces text such as "((id=0x5 kind=... suspend_policy=2) (thread 1a))".
	 */
	public String toString() {
		StringBuilder out = new StringBuilder("((id=0x");
		out.append(Long.toHexString(id));
		out.append(" kind=").append(kind).append(" suspend_policy=")
		.append(suspendPolicy).append(")");
		for (FilterEntry e : entries) {
			out.append(' ').append(e.toString());
		}
		out.append(")");
		return out.toString();
	}

}
