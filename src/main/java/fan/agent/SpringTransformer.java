/*
 * Rewrites classes as they load, using Javassist, so that each method and constructor run in the
 * configured packages adds one JSON-like line to an output file. The first qualifying class that
 * reaches setGlobalVariableLocation becomes a holder for per-thread maps keyed by thread id, one
 * shared StringBuffer and two generated static helpers. MULTIPLE_CALL runs on entry, appends a
 * record and raises depth and order. MULTIPLE_PRINT runs on every exit, lowers depth and flushes
 * the buffer to the file. Mapped controller methods reset the thread's trace state from the
 * incoming traceId and spanId headers, HttpEntity.getHeaders is rewritten to send those ids
 * onward, and Thread.start calls copy the state to the new thread. Every generated snippet names
 * the holder class, so the holder is chosen before a class is rewritten, and a class whose rewrite
 * fails loads with its original bytes.
 */
package fan.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.ClassFile;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class SpringTransformer implements ClassFileTransformer {
	
	/**
	 * Names of the static members generated into the holder class. The emitted source refers to
	 * each one as HolderName.NAME, so one constant drives both the declaration and every use. Each
	 * of the seven map names holds a java.util.Map keyed by a java.lang.Long thread id.
	 */
	protected static final String MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_DEPTH = "MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_DEPTH";
	protected static final String MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_ORDER = "MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_ORDER";
	protected static final String MULTIPLE_STUB_VARIABLE_MAP_TRACE_ID = "MULTIPLE_STUB_VARIABLE_MAP_TRACE_ID";
	protected static final String MULTIPLE_STUB_VARIABLE_MAP_SPAN_ID = "MULTIPLE_STUB_VARIABLE_MAP_SPAN_ID";
	protected static final String MULTIPLE_STUB_VARIABLE_MAP_PARENT_SPAN_ID = "MULTIPLE_STUB_VARIABLE_MAP_PARENT_SPAN_ID";
	protected static final String MULTIPLE_STUB_VARIABLE_MAP_CALL_FORM = "MULTIPLE_STUB_VARIABLE_MAP_CALL_FORM";
	protected static final String MULTIPLE_STUB_VARIABLE_MAP_PARENT_THREAD_ID = "MULTIPLE_STUB_VARIABLE_MAP_PARENT_THREAD_ID";
	protected static final String MULTIPLE_STRING_BUILDER = "MULTIPLE_STRING_BUILDER";
	protected static final String MULTIPLE_PRINT = "MULTIPLE_PRINT";
	protected static final String MULTIPLE_CALL = "MULTIPLE_CALL";
	
	/**
	 * The constant's name becomes the call form stored for the thread; for example, a method
	 * annotated with PostMapping records the text POST.
	 */
	private enum HttpMethod {
		GET,
		POST,
		PUT,
		PATCH,
		DELETE;
	}
	
	/**
	 * Pasted into each generated MULTIPLE_CALL invocation and written as the project field of
	 * every record.
	 */
	protected String project;
	/**
	 * Path of the file MULTIPLE_PRINT appends to. It is baked into the helper's source as a string
	 * literal, so it must be valid inside one.
	 */
	protected String outputFilePath;
	/**
	 * Methods and constructors are traced only in classes whose dotted name starts with this
	 * prefix.
	 */
	protected String stubPackagePrefix;
	/**
	 * Trace id written into the records of threads whose id has no entry in the trace id map.
	 */
	protected String defaultTraceId;
	
	/**
	 * Uses an empty default trace id.
	 */
	public SpringTransformer(String project, String outputFilePath, String stubPackagePrefix) {
		this(project, outputFilePath, stubPackagePrefix, "");
	}
	
	public SpringTransformer(String project, String outputFilePath, String stubPackagePrefix, String defaultTraceId) {
		this.project = project;
		this.outputFilePath = outputFilePath;
		this.stubPackagePrefix = stubPackagePrefix;
		this.defaultTraceId = defaultTraceId;
	}
	
	/**
	 * The class that receives the generated maps, buffer and helpers. It is null until the first
	 * non-annotation, non-interface class reaches setGlobalVariableLocation, and
	 * dropGlobalVariableLocation sets it back to null when that class's rewrite fails.
	 */
	protected CtClass globalVariableLocation = null;
	
	/**
	 * The body runs only while no holder is set, so after the first success later calls change
	 * nothing. Annotations and interfaces are passed over and leave the slot free for the next
	 * class. Because the method is synchronized, two classes loaded in parallel cannot both become
	 * the holder.
	 */
	private synchronized void setGlobalVariableLocation(CtClass currentCtClass) throws CannotCompileException {
		if(this.globalVariableLocation == null
				&& !currentCtClass.isAnnotation()
				&& !currentCtClass.isInterface()
				) {
			// Each map is wrapped by Collections.synchronizedMap because many threads read and
			// write their own entries at once. Keys are boxed thread ids; values are Long or
			// String, depending on the map.
			this.globalVariableLocation = currentCtClass;
			System.out.println("全局变量所在的位置：" + currentCtClass.getName() + " " + currentCtClass.getDeclaredMethods().length);
			//插入全局变量
			this.globalVariableLocation.addField(CtField.make(
					"public static final java.util.Map " + MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_DEPTH + " = java.util.Collections.synchronizedMap(new java.util.HashMap());"
						, this.globalVariableLocation));
			this.globalVariableLocation.addField(CtField.make(
					"public static final java.util.Map " + MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_ORDER + " = java.util.Collections.synchronizedMap(new java.util.HashMap());"
						, this.globalVariableLocation));
			this.globalVariableLocation.addField(CtField.make(
					"public static final java.util.Map " + MULTIPLE_STUB_VARIABLE_MAP_TRACE_ID + " = java.util.Collections.synchronizedMap(new java.util.HashMap());"
						, this.globalVariableLocation));
			this.globalVariableLocation.addField(CtField.make(
					"public static final java.util.Map " + MULTIPLE_STUB_VARIABLE_MAP_SPAN_ID + " = java.util.Collections.synchronizedMap(new java.util.HashMap());"
						, this.globalVariableLocation));
			this.globalVariableLocation.addField(CtField.make(
					"public static final java.util.Map " + MULTIPLE_STUB_VARIABLE_MAP_PARENT_SPAN_ID + " = java.util.Collections.synchronizedMap(new java.util.HashMap());"
						, this.globalVariableLocation));
			this.globalVariableLocation.addField(CtField.make(
					"public static final java.util.Map " + MULTIPLE_STUB_VARIABLE_MAP_PARENT_THREAD_ID + " = java.util.Collections.synchronizedMap(new java.util.HashMap());"
						, this.globalVariableLocation));
			this.globalVariableLocation.addField(CtField.make(
					"public static final java.util.Map " + MULTIPLE_STUB_VARIABLE_MAP_CALL_FORM + " = java.util.Collections.synchronizedMap(new java.util.HashMap());"
						, this.globalVariableLocation));
			// One buffer is shared by all threads, so records from different threads can sit in it
			// together until the next MULTIPLE_PRINT writes it out and clears it.
			this.globalVariableLocation.addField(CtField.make(
					"public static final java.lang.StringBuffer " + MULTIPLE_STRING_BUILDER + " = new java.lang.StringBuffer();"
						, currentCtClass));
			//插入全局静态方法MULTIPLE_PRINT
			StringBuffer sb = new StringBuffer();
			// MULTIPLE_PRINT first lowers the calling thread's depth by one, never below 0, and
			// stores it back. That happens before the early return on an empty buffer, so depth
			// stays balanced even when there is nothing to write. It then appends the whole buffer
			// to the output file. The buffer is cleared only after a write with no error, so on
			// failure the text is kept for a later call. As a static synchronized method it shares
			// a lock with MULTIPLE_CALL, so buffer appends and writes never interleave.
			sb.append("public static synchronized void ").append(MULTIPLE_PRINT).append("() {")
			//获取当前线程
			.append("java.lang.Long MULTIPLE_currentThreadId = new java.lang.Long(java.lang.Thread.currentThread().getId());")
			//获取当前线程执行深度
			.append("java.lang.Long MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH = (java.lang.Long)")
			.append(MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_DEPTH).append(".get(MULTIPLE_currentThreadId);")
			//判断当前线程执行深度有没有初始化
			.append("MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH = MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH == null"
					+ " ? new java.lang.Long(0L) : MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH;")
			// 减减操作
			.append("if(MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH.longValue() > 0L) { MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH = new Long(MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH.longValue() - 1L); }")
			//把更新之后的放置执行深度放回到map中
			.append(MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_DEPTH).append(".put(MULTIPLE_currentThreadId, MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH);")
			//判断StringBuffer是否为空，空的话则什么都不执行
			.append("if(\"\".equals(").append(MULTIPLE_STRING_BUILDER).append(".toString())) { return; }")
			//执行写入文件操作
			.append("java.io.PrintWriter writer = null;")
			.append("try{ writer = new java.io.PrintWriter(new java.io.FileOutputStream(\"")
							.append(outputFilePath).append("\", true), true);writer.print(")
							.append(MULTIPLE_STRING_BUILDER).append(".toString());")
			.append("writer.flush();")
			.append("if(writer.checkError()) { throw new java.io.IOException(\"" + outputFilePath + "\"); }")
			.append(MULTIPLE_STRING_BUILDER).append(".delete(0,").append(MULTIPLE_STRING_BUILDER)
							.append(".length());")
			.append("} catch(java.lang.Exception e){e.printStackTrace();}")
			.append("finally{try{if(writer!=null) writer.close();}catch(java.lang.Exception e1){e1.printStackTrace();}}")
			.append("}");
			// Both helpers are compiled from source by Javassist, so a syntax error in the built
			// text surfaces as CannotCompileException. transform then catches it and drops the
			// holder.
			globalVariableLocation.addMethod(CtNewMethod.make(sb.toString(), this.globalVariableLocation));	
			
			//重用先前准备写入的对象
			sb.delete(0, sb.length());
			//插入全局静态方法MULTIPLE_CALL
			sb.append("public static synchronized void ").append(MULTIPLE_CALL)
			.append("(java.lang.String project, java.lang.String fileName, java.lang.String function, boolean isConstructor) {")
			//获取当前线程
			.append("java.lang.Long MULTIPLE_currentThreadId = new java.lang.Long(java.lang.Thread.currentThread().getId());")
			//获取当前线程执行深度
			.append("java.lang.Long MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH = (java.lang.Long)").append(MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_DEPTH)
				.append(".get(MULTIPLE_currentThreadId);")
			//初始化当前线程执行深度
			.append("MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH = MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH == null"
					+ " ? new java.lang.Long(0L) : MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH;")
			//获取当前线程执行顺序
			.append("java.lang.Long MULTIPLE_STUB_VARIABLE_EXECUTION_ORDER = (java.lang.Long)").append(MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_ORDER)
				.append(".get(MULTIPLE_currentThreadId);")
			//初始化当前线程执行顺序
			.append("MULTIPLE_STUB_VARIABLE_EXECUTION_ORDER = MULTIPLE_STUB_VARIABLE_EXECUTION_ORDER == null"
					+ " ? new java.lang.Long(0L) : MULTIPLE_STUB_VARIABLE_EXECUTION_ORDER;")
			//获取当前线程的traceId
			.append("java.lang.String MULTIPLE_STUB_TRACE_ID = (java.lang.String)").append(MULTIPLE_STUB_VARIABLE_MAP_TRACE_ID)
				.append(".get(MULTIPLE_currentThreadId);")
			//初始化当前线程的traceId
			.append("MULTIPLE_STUB_TRACE_ID = MULTIPLE_STUB_TRACE_ID == null ? \"" + defaultTraceId + "\" : MULTIPLE_STUB_TRACE_ID;")
			//获取当前线程的SPAN_ID
			.append("java.lang.String MULTIPLE_STUB_SPAN_ID = (java.lang.String)").append(MULTIPLE_STUB_VARIABLE_MAP_SPAN_ID)
				.append(".get(MULTIPLE_currentThreadId);")
			//初始化当前线程的SPAN_ID
			.append("MULTIPLE_STUB_SPAN_ID = MULTIPLE_STUB_SPAN_ID == null ? \"\" : MULTIPLE_STUB_SPAN_ID;")
			//获取当前线程的PARENT_SPAN_ID
			.append("java.lang.String MULTIPLE_STUB_PARENT_SPAN_ID = (java.lang.String)").append(MULTIPLE_STUB_VARIABLE_MAP_PARENT_SPAN_ID)
				.append(".get(MULTIPLE_currentThreadId);")
			//初始化当前线程的PARENT_SPAN_ID
			.append("MULTIPLE_STUB_PARENT_SPAN_ID = MULTIPLE_STUB_PARENT_SPAN_ID == null ? \"\" : MULTIPLE_STUB_PARENT_SPAN_ID;")
			//获取当前请求的调用方式
			.append("java.lang.String MULTIPLE_STUB_CALL_FORM = (java.lang.String)").append(MULTIPLE_STUB_VARIABLE_MAP_CALL_FORM)
				.append(".get(MULTIPLE_currentThreadId);")
			//初始化当前请求的调用方式
			.append("MULTIPLE_STUB_CALL_FORM = MULTIPLE_STUB_CALL_FORM == null ? \"\" : MULTIPLE_STUB_CALL_FORM;")
			//获取父线程ID
			.append("java.lang.Long MULTIPLE_STUB_VARIABLE_PARENT_THREAD_ID = (java.lang.Long)").append(MULTIPLE_STUB_VARIABLE_MAP_PARENT_THREAD_ID)
				.append(".get(MULTIPLE_currentThreadId);")
			//初始化父线程的ID
			.append("MULTIPLE_STUB_VARIABLE_PARENT_THREAD_ID = MULTIPLE_STUB_VARIABLE_PARENT_THREAD_ID == null ? new java.lang.Long(-1L) : MULTIPLE_STUB_VARIABLE_PARENT_THREAD_ID;")
			//把参数拼接好放入StringBuffer中
			.append(MULTIPLE_STRING_BUILDER).append(".append(\"{\")")
			.append(".append(\"\\\"language\\\" : \\\"java\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"time\\\" : \\\"\").append(")
				.append("new java.text.SimpleDateFormat(\"yyyy-MM-dd HH:mm:ss,SSS\").format(new java.sql.Timestamp(java.lang.System.currentTimeMillis()))").append(").append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"project\\\" : \\\"\").append(").append("project").append(").append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"function\\\" : \\\"\").append(").append("function").append(").append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"isConstrcutor\\\" : \\\"\").append(").append("isConstructor").append(").append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"file\\\" : \\\"\").append(").append("fileName").append(").append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"order\\\" : \\\"\").append(MULTIPLE_STUB_VARIABLE_EXECUTION_ORDER).append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"depth\\\" : \\\"\").append(MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH).append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"traceId\\\" : \\\"\").append(MULTIPLE_STUB_TRACE_ID).append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"spanId\\\" : \\\"\").append(MULTIPLE_STUB_SPAN_ID).append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"parentSpanId\\\" : \\\"\").append(MULTIPLE_STUB_PARENT_SPAN_ID).append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"callForm\\\" : \\\"\").append(MULTIPLE_STUB_CALL_FORM).append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"currentThreadId\\\" : \\\"\").append(java.lang.Thread.currentThread().getId()).append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"currentThreadName\\\" : \\\"\").append(java.lang.Thread.currentThread().getName()).append(\"\\\"\")")
			.append(".append(\",\")")
			.append(".append(\"\\\"parentThreadId\\\" : \\\"\").append(MULTIPLE_STUB_VARIABLE_PARENT_THREAD_ID).append(\"\\\"\")")
			.append(".append(\"}\\n\");")
			//执行深度和顺序都加一
			.append("MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH = new java.lang.Long(MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH.longValue() + 1);")
			.append("MULTIPLE_STUB_VARIABLE_EXECUTION_ORDER = new java.lang.Long(MULTIPLE_STUB_VARIABLE_EXECUTION_ORDER.longValue() + 1);")
			//更新map集合
			.append(MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_DEPTH).append(".put(MULTIPLE_currentThreadId, MULTIPLE_STUB_VARIABLE_EXECUTION_DEPTH);")
			.append(MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_ORDER).append(".put(MULTIPLE_currentThreadId, MULTIPLE_STUB_VARIABLE_EXECUTION_ORDER);")
			.append("}");
			// MULTIPLE_CALL reads the thread's state with defaults: depth 0, order 0, the
			// configured default trace id, empty span, parent span and call form, and parent
			// thread -1. It appends one line of quoted string values and then raises depth and
			// order by one. Example on a fresh thread: a() records order 0 depth 0; a nested b()
			// records order 1 depth 1; after both exit, a sibling c() records order 2 depth 0.
			globalVariableLocation.addMethod(CtNewMethod.make(sb.toString(), this.globalVariableLocation));	
		}
	}
	
	/**
	 * The bytes of a class that could not be instrumented lack the helpers, so if it was made the
	 * holder, the holder is dropped and the next class takes the helpers.
	 */
	private synchronized void dropGlobalVariableLocation(String className) {
		// Only a holder whose name matches the failed class is cleared; a holder set by an earlier
		// class that succeeded is kept.
		if(this.globalVariableLocation != null && this.globalVariableLocation.getName().equals(className)) {
			this.globalVariableLocation = null;
		}
	}
	
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Every exception below is swallowed. The class then loads with its original bytes, and if
		// it had just been made the holder, the slot is released.
		try {
			ClassPool classPool = ClassPool.getDefault();
			// The JVM passes internal names with slashes, such as fan/agent/Foo, while Javassist
			// and the prefix check expect fan.agent.Foo.
			className = className.replace("/", ".");
			// Spring's HttpEntity is rewritten whether or not it falls under the stub prefix, so
			// callers of getHeaders see the current thread's ids as headers.
			if(className.equals("org.springframework.http.HttpEntity")) {
				try {
					// Lets Javassist find this class, and the Spring types its new body names,
					// through the loader that is defining it.
					classPool.appendClassPath(new LoaderClassPath(loader));
					System.out.println("有org.springframework.http.HttpEntity");
					// If no holder exists yet, HttpEntity itself becomes the holder before the new
					// getHeaders body is compiled, since that body names the holder.
					CtClass httpEntityClass = classPool.get(className);
					//初始化静态变量所在位置
					setGlobalVariableLocation(httpEntityClass);
					CtMethod getHeaders = httpEntityClass.getDeclaredMethod("getHeaders");
					//在header中添加traceId
					StringBuilder sb = new StringBuilder();
					// The new body copies this.headers into a fresh HttpHeaders, sets traceId and
					// spanId to the values stored for the calling thread, and returns a read-only
					// view. The spanId sent here is the header that springServiceEntry reads as
					// the parent span.
					sb
					.append("{")
					.append("System.out.println(\"在header插入信息\");")
					.append("org.springframework.http.HttpHeaders tempHeaders = new org.springframework.http.HttpHeaders(); ")
					.append("tempHeaders.putAll(this.headers); ")
					.append("System.out.println(\"httpentity 当前的traceId：\" + " + globalVariableLocation.getName() + "."
											+ MULTIPLE_STUB_VARIABLE_MAP_TRACE_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId())" + "));")
					.append("System.out.println(\"httpentity 当前的spanId：\" + " + globalVariableLocation.getName() + "." 
													+ MULTIPLE_STUB_VARIABLE_MAP_SPAN_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId())" + "));")
					.append("System.out.println(\"httpentity 当前的parentSpanId：\" + " + globalVariableLocation.getName() + "." 
													+ MULTIPLE_STUB_VARIABLE_MAP_PARENT_SPAN_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId())" + "));")
					.append(   "tempHeaders.set(\"traceId\", " + globalVariableLocation.getName() + "." 
											+ MULTIPLE_STUB_VARIABLE_MAP_TRACE_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId())" + ")" + ");")
					.append(   "tempHeaders.set(\"spanId\", " + globalVariableLocation.getName() + "." 
											+ MULTIPLE_STUB_VARIABLE_MAP_SPAN_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId())" + ")"	+ ");")
					.append(   "return org.springframework.http.HttpHeaders.readOnlyHttpHeaders(tempHeaders)" + ";")
					.append("}");
					// setBody replaces the whole method, so the previous getHeaders logic no
					// longer runs.
					getHeaders.setBody(sb.toString());
					
					System.out.println("------------------------------------------");
					return httpEntityClass.toBytecode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached only when the rewrite threw; HttpEntity then loads unchanged and, if it
				// was the holder, the slot is freed.
				dropGlobalVariableLocation(className);
				return classfileBuffer;
			}
			else if(!className.startsWith(this.stubPackagePrefix)) {
				// Classes outside the prefix load untouched and never become the holder on this
				// path.
				return classfileBuffer;
			}
			
			classPool.appendClassPath(new LoaderClassPath(loader));
			// The holder is set before any method is rewritten because every inserted snippet
			// below names it. When this class is the first one, it holds its own helpers.
			CtClass currentCtClass = classPool.get(className);
			//查找静态变量所在的类只走一遍
			setGlobalVariableLocation(currentCtClass);

			// The source file name from the class file goes into each record's file field.
			ClassFile classFile = currentCtClass.getClassFile();
			// Checked once per class; only methods of controller classes are examined for mapping
			// annotations.
			boolean isController = isController(currentCtClass);
			for (CtMethod method : currentCtClass.getDeclaredMethods()) {
				// The generated helpers are skipped so that, when this class is the holder,
				// MULTIPLE_CALL and MULTIPLE_PRINT do not trace themselves. Abstract and native
				// methods have no body to insert into.
				if (Modifier.isAbstract(method.getModifiers()) || Modifier.isNative(method.getModifiers()) || method.getName().equals(MULTIPLE_PRINT) || method.getName().equals(MULTIPLE_CALL)) {
					continue;
				}
				//方法开始时记录调用，结束时输出
				method.insertBefore(methodBefore( globalVariableLocation.getName(), classFile.getSourceFile(), method.getLongName(),method.getMethodInfo().isConstructor()));
				// With the finally flag this also runs when the method is left by an exception, so
				// the depth is lowered and the buffer flushed on every exit.
				method.insertAfter(methodAfter( globalVariableLocation.getName()), true);
				//把新线程的父线程id和本线程id作为匹配
				mapNewThreadIdToCurrentThreadId(method);
				
				// springServiceEntry is applied after methodBefore. Javassist's insertBefore puts
				// new code ahead of code inserted earlier, so the trace reset runs first and the
				// entry record already carries the new traceId with order 0 and depth 0.
				if(isController) {
					// This call sits outside the try below, so a ClassNotFoundException from
					// reading annotations abandons the whole class, which then loads unchanged.
					HttpMethod httpType = isRequestMapping(method);
					if(httpType != null) {
						try {
							springServiceEntry(method, httpType);
						} catch (Exception e) {
							// When the entry code fails to insert, the method is still traced,
							// only without the reset.
							e.printStackTrace();
						}
					}
				}
			}
			
			// insertBeforeBody places the entry call after the super() or this() call. When one
			// constructor delegates to another through this(), both record an entry and both run
			// MULTIPLE_PRINT on exit, so depth stays balanced.
			for(CtConstructor ctConstructor : currentCtClass.getDeclaredConstructors()) {
				ctConstructor.insertBeforeBody( methodBefore( globalVariableLocation.getName(), classFile.getSourceFile(), ctConstructor.getLongName(),ctConstructor.isConstructor()));
				ctConstructor.insertAfter(methodAfter( globalVariableLocation.getName()), true);
			}	 
			return currentCtClass.toBytecode();
		} catch (NotFoundException e) {
		} catch (CannotCompileException e) {
		} catch (Exception e) {
		}
		// Reached after any exception above, from a class Javassist cannot find to a compile error
		// in the generated source; the class then loads as it was.
		dropGlobalVariableLocation(className);
		return classfileBuffer;
	}
	
	//在子线程开始的时候将调用关系传递
	private void mapNewThreadIdToCurrentThreadId(CtMethod currentCtMethod) throws CannotCompileException {
		//获取 Thread 的实例，进行初始化
		StringBuilder builder = new StringBuilder();
		// $0 is the Thread that start is called on. Its id exists before start, so the child's
		// entries are written before it runs. Trace id, span id, parent span id, depth, order and
		// call form are copied from the current thread, and the parent thread id is set to the
		// current thread's id; then $proceed() performs the real start. Example: a parent at depth
		// 2 and order 5 makes the child's first record show depth 2 and order 5.
		builder
				.append("java.lang.Thread MULTIPLE_startThread" + " = $0;")
				//匹配追踪id
				.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_TRACE_ID + ".put(new java.lang.Long(MULTIPLE_startThread.getId()), "
								+ globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_TRACE_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId()))" + ");")
				
				.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_SPAN_ID + ".put(new java.lang.Long(MULTIPLE_startThread.getId()), "
								+ globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_SPAN_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId()))" + ");")
				
				.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_PARENT_SPAN_ID + ".put(new java.lang.Long(MULTIPLE_startThread.getId()), "
								+ globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_PARENT_SPAN_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId()))" + ");")
				
				//匹配父子线程之间的深度
				.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_DEPTH + ".put(new java.lang.Long(MULTIPLE_startThread.getId()), "
								+ globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_DEPTH + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId()))" + ");")
				//匹配父子线程之间的顺序
				.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_ORDER + ".put(new java.lang.Long(MULTIPLE_startThread.getId()), "
								+ globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_ORDER + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId()))" + ");")
				//更新调用方式
				.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_CALL_FORM + ".put(new java.lang.Long(MULTIPLE_startThread.getId()), "
								+ globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_CALL_FORM + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId()))" + ");")
				//更新父线程id与当前线程的id匹配
				.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_PARENT_THREAD_ID + ".put(new java.lang.Long(MULTIPLE_startThread.getId()), new java.lang.Long(java.lang.Thread.currentThread().getId()));")
				.append("$proceed();");
		//替换要调用的方法
		currentCtMethod.instrument(new ExprEditor() {
			
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// Only calls whose referenced class is java.lang.Thread and whose name is start
				// are replaced; every other call is left as it is.
				if("java.lang.Thread".equals(m.getClassName()) && "start".equals(m.getMethodName())) {
					m.replace(builder.toString());
				}
			}
		});	
	}
	
	//在请求入口方法中初始化调用链信息
	private void springServiceEntry(CtMethod currentCtMethod, HttpMethod httpType) throws Exception {
		// This runs at the start of a mapped controller method. A missing traceId header starts a
		// new trace whose spanId equals the new traceId; otherwise a fresh spanId is drawn. The
		// incoming spanId header becomes the parent span, or "-1" when it is absent. Order and
		// depth restart at 0 for this thread. The request is read from the thread-bound request
		// attributes; with none bound, a new trace starts as without headers.
		System.out.println("微服务方法入口：" + currentCtMethod.getLongName());
		// The enum constant's name, such as GET, is stored as the call form and is copied into
		// every record of this thread and of the threads it starts.
		String callServiceForm = httpType.toString();
		StringBuilder builder = new StringBuilder();
		//获取请求对象
		builder
		.append("org.springframework.web.context.request.RequestAttributes MULTIPLE_attributes = org.springframework.web.context.request.RequestContextHolder.getRequestAttributes();")
		.append("javax.servlet.http.HttpServletRequest REQUEST = MULTIPLE_attributes == null ? null : ((org.springframework.web.context.request.ServletRequestAttributes) MULTIPLE_attributes).getRequest();")
		.append("if(REQUEST == null){System.out.println(\"REQUEST is NULL\");}")
		//获取到请求对象中的追踪id和spanId
		.append("java.lang.String MULTIPLE_traceId = REQUEST == null ? null : REQUEST.getHeader(\"traceId\");")
		//如果traceId为空，spanId和traceId都要生成
		.append("java.lang.String MULTIPLE_spanId = \"\";")
		.append("if(MULTIPLE_traceId == null) { MULTIPLE_traceId = java.util.UUID.randomUUID().toString(); MULTIPLE_spanId = MULTIPLE_traceId; }")
		.append("else { MULTIPLE_spanId = java.util.UUID.randomUUID().toString(); }")
		//获取RPC请求的父span
		.append("java.lang.String MULTIPLE_parentSpanId = REQUEST == null ? null : REQUEST.getHeader(\"spanId\");")
		.append("if(MULTIPLE_parentSpanId == null) { MULTIPLE_parentSpanId = \"-1\"; }")
		//记录本次调用的方式
		.append("java.lang.String MULTIPLE_CALL_FORM = \"" + callServiceForm + "\";")
		//更新map
		.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_TRACE_ID + ".put(new java.lang.Long(java.lang.Thread.currentThread().getId()), MULTIPLE_traceId);")
		.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_SPAN_ID + ".put(new java.lang.Long(java.lang.Thread.currentThread().getId()), MULTIPLE_spanId);")
		.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_PARENT_SPAN_ID + ".put(new java.lang.Long(java.lang.Thread.currentThread().getId()), MULTIPLE_parentSpanId);")
		.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_ORDER + ".put(new java.lang.Long(java.lang.Thread.currentThread().getId()), new java.lang.Long(0L));")
		.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_EXECUTION_DEPTH + ".put(new java.lang.Long(java.lang.Thread.currentThread().getId()), new java.lang.Long(0L));")
		.append(globalVariableLocation.getName() + "." + MULTIPLE_STUB_VARIABLE_MAP_CALL_FORM + ".put(new java.lang.Long(java.lang.Thread.currentThread().getId()), MULTIPLE_CALL_FORM);")
		.append("System.out.println(\"mapping 当前的traceId：\" + " + globalVariableLocation.getName() + "." 
								+ MULTIPLE_STUB_VARIABLE_MAP_TRACE_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId())" + "));")
		.append("System.out.println(\"mapping 当前的spanId：\" + " + globalVariableLocation.getName() + "." 
								+ MULTIPLE_STUB_VARIABLE_MAP_SPAN_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId())" + "));")
		.append("System.out.println(\"mapping 当前的parentSpanId：\" + " + globalVariableLocation.getName() + "." 
								+ MULTIPLE_STUB_VARIABLE_MAP_PARENT_SPAN_ID + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId())" + "));")
		.append("System.out.println(\"mapping 调用方式：\" + " + globalVariableLocation.getName() + "." 
								+ MULTIPLE_STUB_VARIABLE_MAP_CALL_FORM + ".get(new java.lang.Long(java.lang.Thread.currentThread().getId())" + "));")
		;
		// The puts overwrite the thread's earlier values, so a thread that served an earlier
		// request starts again from order 0 and depth 0 with the new ids.
		currentCtMethod.insertBefore(builder.toString());
		System.out.println("微服务方法入口添加完毕");
	}
	
	//深度和顺序直将在方法的before和after中改变
	private String methodBefore( String globalVariableLocation, String sourceFile, String function, boolean isConstructor) {
		// Returns source for a static call on the holder, for example Holder.MULTIPLE_CALL("proj",
		// "Foo.java", "fan.x.Foo.bar(int)", false); the strings are pasted between quotes, so none
		// may contain a quote.
		return globalVariableLocation + "." + MULTIPLE_CALL
				+ "(\"" + this.project	+ "\", " + "\"" + sourceFile + "\", " + "\"" + function + "\", " + isConstructor + ");";		
	}
	
	private String methodAfter( String globalVariableLocation){
		// Returns Holder.MULTIPLE_PRINT(); transform inserts it with the finally flag, so it pairs
		// with each entry call.
		return globalVariableLocation + "." + MULTIPLE_PRINT + "();";
	}
	
	private HttpMethod isRequestMapping(CtMethod currentCtMethod) throws ClassNotFoundException {
		// Matches on each annotation's text, which requires the annotation classes to load through
		// getAnnotations; the first matching annotation returned decides. RequestMapping counts as
		// GET whatever methods it lists, and null means the method gets no trace reset.
		for (Object annotation : currentCtMethod.getAnnotations()) {
			if(annotation.toString().startsWith("@org.springframework.web.bind.annotation.RequestMapping")||
					annotation.toString().startsWith("@org.springframework.web.bind.annotation.GetMapping")
					) {
				return HttpMethod.GET;
			}
			else if(annotation.toString().startsWith("@org.springframework.web.bind.annotation.DeleteMapping")) {
				return HttpMethod.DELETE;
			}
			else if(annotation.toString().startsWith("@org.springframework.web.bind.annotation.PostMapping")) {
				return HttpMethod.POST;
			}
			else if(annotation.toString().startsWith("@org.springframework.web.bind.annotation.PatchMapping")) {
				return HttpMethod.PATCH;
			}
			else if(annotation.toString().startsWith("@org.springframework.web.bind.annotation.PutMapping")) {
				return HttpMethod.PUT;
			}
		}
		return null;
	}
	private boolean isController(CtClass currentCtClass) throws ClassNotFoundException {
		// True for classes annotated with Controller or RestController, again judged by the
		// annotation's text. Methods of other classes are still traced but never reset the trace.
		for (Object annotation : currentCtClass.getAnnotations()) {
			if(annotation.toString().startsWith("@org.springframework.stereotype.Controller")||
					annotation.toString().startsWith("@org.springframework.web.bind.annotation.RestController")
					) {
				return true;
			}
		}
		return false;
	}
}
