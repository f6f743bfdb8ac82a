/*
 * Returns the process-wide GoFlowInterface by loading GoFlowManager through reflection on the
 * first call and caching it in mgr. If loading or invoking fails, it prints the stack trace and
 * returns null, and mgr stays null so the next call tries again.
 */
package com.dalrebex.crowdsource.core;

import java.lang.reflect.Method;

public class GoFlowFactory {

	static GoFlowInterface mgr=null;

	public static GoFlowInterface getSingleton() {
		GoFlowInterface ret;
		try {
			if(mgr==null) {
				Class<?> clazz = Class.forName("com.dalrebex.crowdsource.core.GoFlowManager");
				Method getSingletonMethod = clazz.getDeclaredMethod("getSingleton", null);
				mgr=(GoFlowInterface) getSingletonMethod.invoke(null, null);
			}
			ret=mgr;
		} catch (Exception e) {
			e.printStackTrace();
			ret=null;
		} 
		return ret;
		
	}
	
}
