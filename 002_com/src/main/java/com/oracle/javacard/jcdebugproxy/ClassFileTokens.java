/*
 * Parses a Java Card CAP file's method, debug and header components into the class, field, method,
 * local-variable and line tables the debug proxy uses. The CapFile constructor reads the method
 * component bytes first, then the debug component's string table and class records, then the
 * package AID from the header. Class records are built by readClassDebugInfo, which depends on
 * strings_table and method_component already being set. initClasses lays the classes out with an
 * ArrayDebugInfoImpl built from each one. updateClassLocation later patches class offsets and,
 * with debug info, moves method offsets past the exception handler table.
 */
package com.oracle.javacard.jcdebugproxy;

import com.oracle.jcdebugproxy.tools.util.CapFile;
import com.oracle.jcdebugproxy.tools.util.Closables;
import com.oracle.jcdebugproxy.tools.util.IOUtils;
import com.oracle.jcdebugproxy.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.FieldDebugInfo;
import com.sun.javacard.debugproxy.classparser.LocalVariable;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassFileTokens {

	public static final int CONSTANT_Classref = 1;
	public static final int CONSTANT_InstanceFieldref = 2;
	public static final int CONSTANT_VirtualMethodref  = 3;
	public static final int CONSTANT_SuperMethodref = 4;
	public static final int CONSTANT_StaticFieldref = 5;
	public static final int CONSTANT_StaticMethodref = 6;
	public static final byte CLASS_TYPE = 1;
	public static final byte INTERFACE_TYPE = 2;
	public static final byte ARRAY_TYPE = 3;
	
	/**
	 * Replaced by initClasses with the real class count; the classes array then holds twice this
	 * many entries, classes first and their array entries after.
	 */
	private int classCount = 256;
	private boolean hasDebugInfo = true;
	
	public boolean hasDebugInfo() {
		return hasDebugInfo;
	}
	
	/**
	 * Without debug info, the first classCount entries are searched for a matching token and only
	 * the class location changes. With debug info, the token is used directly as the array index
	 * and every method offset is adjusted too.
	 */
	public void updateClassLocation(int classToken, int classOffset) {
		if (!hasDebugInfo) {
			for (int i = 0; i < classCount; i++) {
				if (classes[i] instanceof ClassDebugInfoImpl) {
					ClassDebugInfoImpl cl = (ClassDebugInfoImpl) classes[i];
					if (cl.token == classToken) {
						Log.LOG (3, "Update " + cl.getClassName() + " location: from " + cl.location + " to " + classOffset);
						cl.location = classOffset;
					}
				}
			}
		} else {
			if (classes[classToken] instanceof ClassDebugInfoImpl) {
				ClassDebugInfoImpl cl = (ClassDebugInfoImpl) classes[classToken];
				Log.LOG (3, "Update " + cl.getClassName() + " location: from " + cl.location + " to " + classOffset);
				cl.location = classOffset;
				for (MethodDebugInfo meth : cl.getAllMethodInfo()) {
					if (meth instanceof MethodDebugInfoImpl) {
						MethodDebugInfoImpl methImpl = (MethodDebugInfoImpl)meth;
						byte[] descr = methImpl.methodDescr;
						// The first byte of the method component bytes is treated as a count of
						// 8-byte exception handler entries. For example, 2 handlers give
						// systemOffset 1 + 16 = 17, and a location of 40 becomes 23.
						byte excHandlers = descr[0];
						methImpl.systemMethod = true;
						methImpl.systemOffset = 1 + (excHandlers * 8);
						if (methImpl.location > 0) { 
							// When there are no handlers, systemOffset is 1, so the decrement
							// gives the same result as subtracting systemOffset.
							if (excHandlers == 0) {
								methImpl.location--; 
							} else {
								//we adjust the methodOffset by the size of exception table
								//so that it points to the methodInfo rather than to the handler.
								methImpl.location -= methImpl.systemOffset;
							}
						} else {
							// A non-positive offset marks the method as having no code, which
							// makes getCodeAttributeLength return 0.
							methImpl.systemAbstract = true;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Holds one class record from the debug component together with its fields and methods, and
	 * answers the class-level queries of ClassDebugInfo.
	 */
	public static class ClassDebugInfoImpl implements ClassDebugInfo {

		private static final long serialVersionUID = 42L;
		
		String name;
		int access_flags;
		// offset of class_component
		int location;
		/**
		 * Names here use '/' separators, because findAllSuperClasses stores '/' forms and
		 * assignSuperClass compares the two sets.
		 */
		String[] superClasses; // a set of superclasses
		String superclass_name;
		String source_file;
		int interface_count;
		int field_count;
		int method_count;
		String[] interface_names;
		FieldDebugInfoImpl[] fields;
		MethodDebugInfoImpl[] methods;
		int classId;   //1-based within the package
		
		private static final int classStatus = 0;
		short packageId = -1;
		int token;
		public boolean isSyntetic = false;
		
		public ClassDebugInfoImpl(int id) {
			this.classId = id;
		}
		
		/**
		 * Identity data (name, token, location, flags, interfaces, source, package) is taken from
		 * unwanted, while the superclass data and the field and method lists come from wanted.
		 * Each wanted field or method is then replaced by the unwanted member with equal name and
		 * descriptor, where two nulls count as equal.
		 */
		public static ClassDebugInfoImpl createThird(ClassDebugInfoImpl wanted, ClassDebugInfoImpl unwanted) {
			ClassDebugInfoImpl third = new ClassDebugInfoImpl(unwanted.classId);
			third.access_flags = unwanted.access_flags;
			third.interface_count = unwanted.interface_count;
			third.interface_names = unwanted.interface_names;
			third.isSyntetic = unwanted.isSyntetic;
			third.location = unwanted.location;
			third.name = unwanted.name;
			third.packageId = unwanted.packageId;
			third.source_file = unwanted.source_file;
			//superclass information is taken from "wanted"
			third.superClasses = wanted.superClasses;
			third.superclass_name = wanted.superclass_name;
			third.token = unwanted.token;
			
			third.field_count = wanted.field_count;
			// The array is shared with wanted, not copied, so the replacements below are visible
			// through wanted as well.
			third.fields = wanted.fields;
			for (int i=0; i<third.fields.length; i++) {
				FieldDebugInfoImpl thirdField = third.fields[i];
				boolean fieldFound = false;
				for (FieldDebugInfoImpl unwantedField: unwanted.fields) {
					boolean sameDescriptor = (thirdField.descriptor==null) ? (unwantedField.descriptor==null) : thirdField.descriptor.equals(unwantedField.descriptor);
					boolean sameName = (thirdField.name==null) ? (unwantedField.name==null) : thirdField.name.equals(unwantedField.name);
					if (sameDescriptor && sameName) {
						// The unmatched fields keep wanted's object; a match prints the chosen
						// member, and a miss prints only the flag.
						thirdField = third.fields[i] = unwantedField;
						System.out.println("\t" + Modifier.toString(thirdField.getAccessFlags())+ " " + thirdField.getName());
						fieldFound = true;
						break;
					}
				}
				if (!fieldFound) {
					System.out.println("fieldFound: " + fieldFound);
				}
			}
			
			//now methods
			third.method_count = wanted.method_count;
			third.methods = wanted.methods; //use default, if not overwritten
			// The loop is bounded by method_count, so it assumes wanted.method_count equals
			// wanted.methods.length.
			for (int i=0; i<third.method_count; i++) {
				MethodDebugInfoImpl thirdMethod = third.methods[i];
				boolean methodFound = false;
				System.out.println("\t" + Modifier.toString(thirdMethod.getAccessFlags())+ " " + thirdMethod.getName());
				for (MethodDebugInfoImpl unwantedMethod: unwanted.methods) {
					boolean sameDescriptor = (thirdMethod.descriptor==null) ? (unwantedMethod.descriptor==null) : thirdMethod.descriptor.equals(unwantedMethod.descriptor);
					boolean sameName = (thirdMethod.name==null) ? (unwantedMethod.name==null) : thirdMethod.name.equals(unwantedMethod.name);
					if (sameDescriptor && sameName) {
						System.out.println("\t\tfound: "+Modifier.toString(unwantedMethod.getAccessFlags())+ " " + unwantedMethod.getName());
						third.methods[i] = unwantedMethod;
						// The adopted method object is also held by unwanted; renumbering it keeps
						// getID consistent with its new slot. For example, a match found at
						// unwanted index 5 placed in slot 1 gets index 1.
						third.methods[i].index=i;
						methodFound = true;
						break;
					}
				}
				if (!methodFound) {
					System.out.println("methodFound: " + methodFound);
				}
			}
			
			return third;
		} 
		
        @Override
		public String toString() {
			return "{" + name + " " + Arrays.asList(fields) + " " + Arrays.asList(methods) +"}";
		}

		@Override
		public String getClassName() {
			return  name.replace('/', '.');
		}

		@Override
		public String getClassSignature() {
			return "L" + name + ";";
		}

		@Override
		public int getRawAccessFlags() {
			return access_flags;
		}

		@Override
		public List<FieldDebugInfo> getAllFieldInfo() {
			ArrayList<FieldDebugInfo> retVal = new ArrayList<FieldDebugInfo>();
			retVal.addAll(Arrays.asList(this.fields));
			return retVal;
		}

		@Override
		public int getClassID() {
			// The value packs the package ID into bits 16 to 23, sets bit 15, and ORs in the class
			// ID. For example, package 2 and class 3 give 0x028003. The default packageId -1 gives
			// 0xFF8003 after the 24-bit mask.
			return 0xFFFFFF & ((packageId << 16) | this.classId| 0x8000);
		}

		@Override
		public byte getJDWPTypeTag() {
            // The interface bit of the raw flags decides the tag; this class never reports
            // ARRAY_TYPE.
            if (Modifier.isInterface(this.access_flags)) return INTERFACE_TYPE;
			return CLASS_TYPE;
		}

		@Override
		public List<MethodDebugInfo> getAllMethodInfo() {
			ArrayList<MethodDebugInfo> retVal = new ArrayList<MethodDebugInfo>();
			retVal.addAll(Arrays.asList(this.methods));
			return retVal;
		}

		@Override
		public String getSourceFileName() {
			return source_file;
		}

		@Override
		public List<String> getAllInterfaces() {
			ArrayList<String> retVal = new ArrayList<String>();
			for (String ind : this.interface_names) {
				retVal.add(ind.replace('/', '.'));
			}
			return retVal;
		}

		@Override
		public MethodDebugInfo getMethodInfoByIndex(int mid) {
			// Only the low byte is used, so a full method ID from getID maps back to its index.
			// For example, 0x02800304 gives slot 4.
			return methods[mid & 0x00FF];
		}

		@Override
		public FieldDebugInfo getFieldInfoByIndex(long fid) {
			// Only the low 16 bits of the field ID select the slot.
			return fields[(int)(fid & 0xFFFF)];
		}

		@Override
		public int getClassStatus() {
			return classStatus;
		}

		@Override
		public String getSuperClass() {
			if (superclass_name == null) {
				return null;
			}
			return superclass_name.replace('/', '.');
		}
		
		@Override
		public void setPackageID(short packageId) {
			this.packageId = packageId;
		}
		
		@Override
		public short getPackageID() {
			return packageId;
		}

		@Override
		public int getLocation() {
			return location;
		}
		
		/**
		 * Runs only when no superclass is known and a superclass set was recorded. The direct
		 * superclass is the candidate whose own ancestor closure, including itself, equals the
		 * recorded set exactly. For example, with {A, B, Object} where A extends B, A's closure
		 * matches but B's closure {B, Object} does not.
		 */
		public void assignSuperClass(VMClassPool pool) {
			if (getSuperClass() != null || superClasses == null) {
				return;
			}
			for (String current : superClasses) {
				Set<String> all = findAllSuperClasses(pool,new HashSet<String>(),current);
				if (equals(all,superClasses)) {
					superclass_name = current;
					return;
				}				
			}
		}
		
		private boolean equals(Set<String> set, String ... names) {
			// The size check means a names array that contains duplicates never matches.
			return set.size() == names.length && set.equals(new HashSet<String>(Arrays.asList(names)));
		}
		
		/**
		 * Recursively collects a class and all of its ancestors. Each ancestor's computed closure
		 * is cached in its superClasses field, so later calls reuse it instead of walking the
		 * chain again.
		 */
		private Set<String> findAllSuperClasses(VMClassPool pool, Set<String> all, String superClassName) {
			if (superClassName == null) {
				return all;
			}
			all.add(superClassName.replace('.', '/'));
			ClassDebugInfo info = pool.getClassBySignature(VMClassPool.getJNISignature(superClassName));
			if (info instanceof ClassDebugInfoImpl) {
				ClassDebugInfoImpl cl = (ClassDebugInfoImpl)info;
				if (cl.superClasses == null) {
					Set<String> supersSet = findAllSuperClasses(pool,new HashSet<String>(),cl.getSuperClass());
					cl.superClasses = supersSet.toArray(new String[supersSet.size()]);
					all.addAll(supersSet);
				} else {
					all.addAll(Arrays.asList(cl.superClasses));
				}
			} else {
				//go one level deeper over arrays
				findAllSuperClasses(pool,all,info.getSuperClass());
			}
			return all;
		}
	}

	/**
	 * Shared name, descriptor and flags of a field or method, read from the stream as three
	 * big-endian u2 values, the first two being indexes into the string table.
	 */
	public static class MemberDebugInfo implements Serializable {

		private static final long serialVersionUID = 42L;

		public int token;
		protected String name;
		protected String descriptor;
		protected int access_flags;

		public MemberDebugInfo() {
			
		}
		
		public MemberDebugInfo(String[] strings_table, InputStream in) throws IOException {
			this.name = strings_table[read(in, 2)];
			this.descriptor = strings_table[read(in, 2)];
			this.access_flags = read(in, 2);
		}
		
		public void init(String name, String descriptor, int access_flags) {
			this.name = name;
			this.descriptor = descriptor;
			this.access_flags = access_flags;
		}

	}

	public static class FieldDebugInfoImpl extends MemberDebugInfo implements FieldDebugInfo {

		private static final long serialVersionUID = 42L;
		
		int contents;

		public FieldDebugInfoImpl() {
			super();
		}
		
		/**
		 * After the 6-byte member header comes a 4-byte contents value.
		 */
		public FieldDebugInfoImpl(String[] strings_table, InputStream in) throws IOException {
			super(strings_table, in);
			this.contents = read(in, 4);
		}


		public String toString() {
			return name;
		}

		@Override
		public String getName() {
			return name;
		}


		@Override
		public String getType() {
			return descriptor;
		}

		@Override
		public int getAccessFlags() {
			return access_flags;
		}

		@Override
		public int getContents() {
			return contents;
		}

	}


	/**
	 * One local variable entry: a u1 slot index, u2 name and descriptor string indexes, and u2
	 * start_pc and length, 9 bytes in all.
	 */
	public static class VariableInfo implements Serializable {
		
		private static final long serialVersionUID = 42L;

		int index;
		String name;
		String descriptor;
		int start_pc;
		int length;

		public VariableInfo(String[] strings_table, InputStream in) throws IOException {
			this.index = read(in, 1);
			this.name = strings_table[read(in, 2)];
			this.descriptor = strings_table[read(in, 2)];
			this.start_pc = read(in, 2);
			this.length = read(in, 2);
		}

	}

	/**
	 * One line table entry. end_pc is inclusive, as printCodeInfo and getCodeAttributeLength both
	 * add 1 to it.
	 */
	public static class LineInfo implements Serializable {
		
		private static final long serialVersionUID = 42L;
		
		int start_pc;
		int end_pc;
		int source_line;

		public LineInfo(InputStream in) throws IOException {
			this.start_pc = read(in, 2);
			this.end_pc = read(in, 2);
			this.source_line = read(in, 2);
		}
		
		public LineInfo(int lineNumber, int from, int to) {
			this.source_line = lineNumber;
			this.start_pc = from;
			this.end_pc = to;
		}
		
		public String toString() {
			return "Line:"+this.source_line+" from "+this.start_pc+" to "+this.end_pc;
		}

	}

	/**
	 * Holds one method record from the debug component plus a private copy of the whole method
	 * component, which the header and code-offset queries index through location and systemOffset.
	 */
	public static class MethodDebugInfoImpl extends MemberDebugInfo implements MethodDebugInfo {

		private static final long serialVersionUID = 42L;
		
		String[] strings_table;
		// begin of method_info structure
		int location;
		int header_size;
		int body_size;
		// begin of method_debug_info structure
		int variable_count;
		int line_count;
		VariableInfo[] variable_table;
		LineInfo[] line_table;
		private byte[] methodDescr;
		public  ClassDebugInfo parent;
		int index;
		boolean systemMethod = false;
		boolean systemAbstract = false;
		int systemOffset = 0;

		public MethodDebugInfoImpl(ClassDebugInfo parent, int index) {
			super();
			this.variable_table = new VariableInfo[0];
			this.line_table = new LineInfo[0];
			this.parent = parent;
			this.index = index;
		}

		/**
		 * Builds a placeholder method with one line entry spanning 0 to 0xFFFFFF and location 1,
		 * so getCodeAttributeLength reports 0x1000000 instead of 0.
		 */
		public MethodDebugInfoImpl(ClassDebugInfo parent, int index, String name, String descriptor) {
			init(name, descriptor, 0);
			this.variable_table = new VariableInfo[0];
			this.line_table = new LineInfo[] {new LineInfo(0, 0, 0xFFFFFF)};
			this.location = 1;
			this.line_count = 1;
			this.parent = parent;
			this.index = index;
		}
		
		/**
		 * The read order must match the record layout: member header, location, u1 header_size, u2
		 * body_size, u2 counts, the variable entries, then the line entries.
		 */
		public MethodDebugInfoImpl(ClassDebugInfo parent, int index, String[] strings_table, InputStream in, byte[] methodComponent, int[] block_offsets) throws IOException {
			super(strings_table, in);
			this.parent = parent;
			this.index = index;
			this.strings_table = strings_table.clone();
			if (block_offsets == null) {
				this.location = read(in, 2);
			} else {
				// In the extended format, one byte selects a block and the u2 is relative to that
				// block's start. For example, block 1 at 0x10000 plus 0x20 gives location 0x10020.
				int block = in.read();
				this.location = block_offsets[block] + read(in, 2);
			}
			this.header_size = read(in, 1);
			this.body_size = read(in, 2);
			this.variable_count = read(in, 2);
			this.line_count = read(in, 2);
			this.variable_table = new VariableInfo[this.variable_count];
			for (int i = 0; i < this.variable_count; i++) {
				this.variable_table[i] = new VariableInfo(strings_table, in);
			}
			this.methodDescr = methodComponent.clone();
			this.line_table = new LineInfo[this.line_count];
			for (int i = 0; i < line_count; i++) {
				this.line_table[i] = new LineInfo(in);
			}
		}
		
		/**
		 * Dumps up to 4 bytes before the code start, the bytes of each line range, any bytes the
		 * line table leaves uncovered, and up to 4 bytes after the code; any exception is returned
		 * as its text instead.
		 */
		public String printCodeInfo() {
			try {
				StringBuilder retVal = new StringBuilder();
				retVal.append("Method:").append(this).append('\n');
				int start  = getCodeOffset();
				if (start > 0) {
					int offset = Math.max(0,start-4);
					retVal.append("  ");
					retVal.append(Utils.canonize(this.methodDescr,offset,start-offset)).append(">>>\n");
				}
				int last  = 0;
				for (LineInfo line : this.line_table) {
					retVal.append("    ").append(line.source_line).append('[').append(line.start_pc).append('-').append(line.end_pc).append(']').append(":");
					retVal.append(Utils.canonize(this.methodDescr, start + line.start_pc, line.end_pc - line.start_pc + 1)).append('\n');
					last = line.end_pc;
				}
				last = last + 1;
				if(last < getCodeAttributeLength()) {
					retVal.append("    Undefined:").append(Utils.canonize(this.methodDescr, (start + last), (int)(getCodeAttributeLength() - last))).append('\n');
				} else if( last > getCodeAttributeLength()) {
					retVal.append("    OUT-OF-METHOD:").append((last - getCodeAttributeLength()));
				}
				int offset = (int)(start+getCodeAttributeLength());
				if (offset < this.methodDescr.length) {
					retVal.append("  <<<").append(Utils.canonize(this.methodDescr,offset,Math.min(4,this.methodDescr.length-offset))).append('\n');
				}
				return retVal.toString();
			} catch (Exception e) {
				return e.toString();
			}
		}
		
		public String toString() {
			return this.parent.getClassName() + "." + this.name + this.descriptor + " at " + this.parent.getPackageID() + ":" + this.location;
		}

		@Override
		public List<LocalVariable> getLocalVariables() {
			ArrayList<LocalVariable> list = new ArrayList<LocalVariable>();
			for (VariableInfo var : this.variable_table) {
				list.add(new LocalVariable(var.name, var.descriptor, var.start_pc, var.length, var.index));
			}
			return list;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public String getSignatureRaw() {
			return this.descriptor;
		}


		@Override
		public int getAccessFlags() {
			return this.access_flags;
		}

		@Override
		public long getCodeAttributeLength() {
			// A method with no code reports length 0, and an empty line table reports -1.
			// Otherwise the length is the last entry's end_pc plus 1, for example 15 for an end_pc
			// of 14, which assumes the last entry ends furthest.
			if ((!systemMethod && this.location == 0) || systemAbstract) {
				return 0;
			} else if (this.line_table.length <= 0)  {
				Log.LOG(3, "Warning: --------- "+ this.parent.getClassName() + "." + this.name + " line_table empty => return -1 --------- ");
				return -1;
			} else {
				return this.line_table[this.line_table.length - 1].end_pc + 1;
			}
		}

		@Override
		public int[][] getBreakableLineNumbers() {
			// Each row pairs a source line with its first bytecode offset.
			int[][] lines = new int[line_table.length][2];
			for (int i = 0; i < lines.length; i++) {
				lines[i][0] = this.line_table[i].source_line;
				lines[i][1] = this.line_table[i].start_pc;
			}
			return lines;
		}

		@Override
		public int getArgCount() {
			// A set high bit in the first header byte marks the extended header, whose argument
			// count is the third byte. The compact header keeps the count in the upper nibble of
			// the second byte, so 0x21 gives 2.
			if ((this.methodDescr[this.location + this.systemOffset] & 0x80) != 0) {
				return this.methodDescr[this.location + this.systemOffset + 2];
			} else {
				return this.methodDescr[this.location + this.systemOffset + 1] >> 4;
			}
		}

		public byte[] getByteCodes() {
			return new byte[0];
		}
		
		@Override
		public int getMethodOffset() {
			return this.location;
		}
		
		@Override
		public int getCodeOffset() {
			if (this.methodDescr == null) return 0;
			boolean isExtended = (this.methodDescr[this.location + this.systemOffset] & 0x80) != 0;
			// The extended header is 4 bytes and the compact one 2, so the code offset is location
			// plus that size.
			return this.location + (isExtended ? 4 : 2);
		}
		
		@Override
		public int getID() {
			// The class ID is shifted left 8 bits and the method index fills the low byte. For
			// example, class 0x028003 and index 4 give 0x02800304.
			return (parent.getClassID() << 8) | index;
		}

		@Override
		public ClassDebugInfo getParent() {
			return parent;
		}


	}

	private String[] strings_table;
	private String packageName;
	private ClassDebugInfo[] classes;
    private byte[] method_component;
	private byte[] packageAID;
    /**
     * Set only when reading the extended format; it stays null otherwise.
     */
    private ArrayList<byte[]> bundlePackageAIDs = null;	
    public ArrayList<byte[]> getBundlePackageAIDs() { return bundlePackageAIDs; }
	
	/**
	 * initClasses renumbers the given classes from 1, replacing any classId they carry.
	 */
	public ClassFileTokens(boolean hasDebugInfo, byte[] packageAID, ClassDebugInfoImpl[] classes) throws IOException{
        this.packageAID = packageAID.clone();
        initClasses(classes);
        this.hasDebugInfo = hasDebugInfo;
    }
    
	/**
	 * Entry i holds class i with ID i+1, and entry classCount+i holds its array entry with ID
	 * classCount+i+1. For example, 3 classes get IDs 1 to 3 at slots 0 to 2, and their arrays get
	 * IDs 4 to 6 at slots 3 to 5.
	 */
	private void initClasses(ClassDebugInfoImpl[] classList) {
		classCount = classList.length;
		classes = new ClassDebugInfo[classList.length*2];
		for (int i=0; i < classList.length; i++) {
			classes[i] = classList[i];
			classList[i].classId = i+1;
			ArrayDebugInfoImpl array = new ArrayDebugInfoImpl(classList[i]);
			array.classId = classCount+i+1;
			classes[classCount+i] = array;
		}
	}
	
	public ClassFileTokens(CapFile cf) throws IOException, DebugComponentMissingException {
		Closables manager = new Closables();
		InputStream in = null;
		try {
			// In the compact format, the first 3 bytes of the method component are skipped and the
			// rest becomes method_component, which must be read before any method record clones
			// it.
			if (!cf.extended) {
				//init method_component
				in = cf.getComponent(CapFile.COMPONENT_METHOD);
				manager.add(in);
				if (in.skip(3) != 3) {
					throw new IOException("Skip failed");
				}
				this.method_component = IOUtils.readBytesFromStream(in);
				//init strings table
				in = cf.getComponent(CapFile.COMPONENT_DEBUG);
				if (in == null) {
					in = cf.getComponent("Debug.capx");
					if (in == null) {
				        throw new DebugComponentMissingException("SCD Warning: " + cf + " Does not have a debug component. check SCD mode or re-try with EXP file.", cf.toString()); 
					}
				}
				in = new BufferedInputStream(in);
				manager.add(in);
				// The debug component's tag byte and u2 size are skipped, followed by a u2 string
				// count and, for each string, a u2 byte length and its modified UTF-8 bytes.
				in.read();
				read(in, 2);
				this.strings_table = new String[read(in, 2)];
				for (int i = 0; i < this.strings_table.length; i++) {
					this.strings_table[i] = readUTF(in, read(in, 2));
				}
				this.packageName = this.strings_table[read(in, 2)];
				ClassDebugInfoImpl[] classList = new ClassDebugInfoImpl[read(in, 2)];
				for (int i = 0; i < classList.length; i++) {
					classList[i] = readClassDebugInfo(in,i,null);
				}
                initClasses(classList);
			    in = new BufferedInputStream(cf.getComponent(CapFile.COMPONENT_HEADER));
			    manager.add(in);
			    // The header bytes before the AID length are skipped; the u1 AID length and the
			    // AID follow.
			    if (in.skip(12) != 12) {
			    	throw new IOException("Skip failed");
			    }
				this.packageAID = new byte[in.read()];
				// Only end of stream is checked here, not a short read.
				if (in.read(this.packageAID) == -1) {
			    	throw new IOException("Read failed");
				}				
			} else {
				//init method_component
				in = cf.getComponent("Method.capx");
				manager.add(in);
				// The extended method component starts with 5 bytes that are skipped, and the
				// debug component size is a u4.
				if (in.skip(5) != 5) {
					throw new IOException("Skip failed");
				}
				byte[] method_component = IOUtils.readBytesFromStream(in);
				in = cf.getComponent("Debug.capx");
				if (in == null) {
			        throw new DebugComponentMissingException("SCD Warning: " + cf + " Does not have a debug component. check SCD mode or re-try with EXP file.", cf.toString());
				}																	
				in = new BufferedInputStream(in);
				manager.add(in);
				in.read();
				read(in, 4);
				String[] strings_table = new String[read(in, 2)];
				for (int i = 0; i < strings_table.length; i++) {
					strings_table[i] = readUTF(in, read(in, 2));
				}
				ByteBuffer bb = ByteBuffer.wrap(method_component);
				// The method component opens with a block count byte and big-endian u4 block start
				// offsets, which method records use to resolve their locations.
				int[] block_offsets = new int[bb.get()];
				for (int i=0; i<block_offsets.length; i++) {
					block_offsets[i] =bb.getInt();
				}
				ArrayList<ClassDebugInfoImpl> classList = new ArrayList<ClassDebugInfoImpl>();
				int packageNumber = in.read();
				for (int i = 0; i < packageNumber; i++) {
					// Assigned before readClassDebugInfo, which reads both fields; if the package
					// count is zero they stay unset and no classes are read.
					this.method_component = method_component;
					this.strings_table = strings_table;
					// Each package record starts with a u2 that is skipped, then a u2 class count;
					// packageName is not set in this format.
					read(in, 2);
					int classNumber = read(in, 2);
					for (int j = 0; j < classNumber; j++) {
						classList.add(readClassDebugInfo(in,i,block_offsets));
					}
				}
				ClassDebugInfoImpl[] arr = new ClassDebugInfoImpl[classList.size()]; 
				classList.toArray(arr);
                initClasses(arr);
			    in = new BufferedInputStream(cf.getComponent(CapFile.COMPONENT_HEADER));
			    manager.add(in);
			    if (in.skip(12) != 12) {
			    	throw new IOException("Skip failed");
			    }
				this.packageAID = new byte[in.read()];
				if (in.read(this.packageAID) == -1) {
			    	throw new IOException("Read failed");
				}
				//init dependent packages
                this.bundlePackageAIDs = new ArrayList<byte[]>();
				// After the AID come the dependent packages, each a u2 version skipped here, then
				// a u1 length and AID bytes.
				int aidNumber = in.read();
				for (int i = 0; i < aidNumber; i++) {
                    read(in, 2);					// element: pkgMajorVersion
					byte[] currentAid = new byte[in.read()];
					if (in.read(currentAid) == -1) {	// element: AID
			    	throw new IOException("Read failed");
					}
                    this.bundlePackageAIDs.add(currentAid);				
				}
			} 
		} finally {
			// Every stream registered with the manager is closed even when parsing throws, and the
			// last stream is closed again directly.
			manager.close();
			if (in != null) {
				in.close();
			}
		}
	}
	
    public String getPackageName() {
        return this.packageName;
    }
	
	public void setPackageName(String name) {
		this.packageName = name;
	}
    
	public byte[] getPackageAID() {
		// A copy is returned, so callers cannot change the stored AID.
		byte[] retVal = new byte[this.packageAID.length];
		System.arraycopy(this.packageAID, 0, retVal, 0, this.packageAID.length);
		return retVal;
	}

	public ClassDebugInfo[] getClasses() {
		// The copy is shallow, so the class objects themselves are shared.
		return this.classes.clone();
	}
	/**
	 * Reads the fixed class header (name, flags, location, superclass and source as u2 values
	 * except the u1 interface count, then u2 field and method counts), followed by that many
	 * interface indexes, field records and method records.
	 */
	private ClassDebugInfoImpl readClassDebugInfo(InputStream in, int id, int[] block_offsets) throws IOException {
		ClassDebugInfoImpl cl = new ClassDebugInfoImpl(id);
		cl.name = this.strings_table[read(in, 2)];
		cl.access_flags = read(in, 2);
		cl.location = read(in, 2);
		cl.superclass_name = this.strings_table[read(in, 2)];
		cl.source_file = this.strings_table[read(in, 2)];
		cl.interface_count = read(in, 1);
		cl.field_count = read(in, 2);
		cl.method_count = read(in, 2);
		cl.interface_names = new String[cl.interface_count];
		for (int i = 0; i < cl.interface_names.length; i++) {
			cl.interface_names[i] = this.strings_table[read(in, 2)];
		}
		cl.fields = new FieldDebugInfoImpl[cl.field_count];
		for (int i = 0; i < cl.field_count; i++) {
			cl.fields[i] = new FieldDebugInfoImpl(this.strings_table, in);
		}
		cl.methods = new MethodDebugInfoImpl[cl.method_count];
		for (int i = 0; i < cl.method_count; i++) {
			cl.methods[i] = new MethodDebugInfoImpl(cl, i, this.strings_table, in, method_component, block_offsets);
		}
		return cl;
	}

	private static int read(InputStream in, int numberOfBytes) throws IOException {
		int retVal = 0;
		for (int i = 0; i < numberOfBytes; i++) {
			// Builds a big-endian unsigned value; for example, bytes 0x01 0x02 give 258.
			retVal = retVal << 8 | (in.read() & 0xFF);
		}
		return retVal;
	}
	
	/**
	 * length counts encoded bytes, not characters, and only 1- to 3-byte sequences are accepted.
	 * For example, 0xC3 0xA9 decode to (0x03 << 6) + 0x29 = 0xE9. A sequence that runs past
	 * length, a 4-byte lead or a stray continuation byte throws.
	 */
	public static String readUTF(InputStream in, int length) throws IOException {
		StringBuilder val = new StringBuilder();
		for (int i = 0; i < length; i++) {
			char c;
			int x = in.read();
			if (x < 0) {
				throw new IOException("Class is incomplete");
			}
			x = x & 0x000000FF;
			if ((x & 0x80) == 0) {
				c = (char) x;
			} else if ((x & 0xE0) == 0xC0) {
				if (++i >= length) throw new IOException("Corrupted UTF-8:1");
				int y = in.read();
				c = (char) (((x & 0x1F) << 6) + (y & 0x3F));
			} else if ((x & 0xF0) == 0xE0) {
				if (++i >= length) throw new IOException("Corrupted UTF-8:2");
				int y = in.read();
				if (++i >= length) throw new IOException("Corrupted UTF-8:3");
				int z = in.read();
				c = (char) (((x & 0x0F) << 12) + ((y & 0x3F) << 6) + (z & 0x3F));
			} else {
				throw new IOException("Corrupted UTF-8");
			}
			val.append(c);
		}
		return val.toString();
	}


}
