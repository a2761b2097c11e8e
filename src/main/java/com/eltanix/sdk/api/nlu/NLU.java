/*
 * Gate for natural-language processing: the constructor throws IllegalStateException unless
 * PSDKInitializer.api_value ends with a fixed suffix. That value must therefore be set before any
 * NLU is created, and a null api_value makes endsWith throw NullPointerException instead.
 */
package com.eltanix.sdk.api.nlu;

import android.content.Context;

import com.eltanix.sdk.common.PSDKInitializer;

/**
 * 自然语言处理接口类
 */
public class NLU{
	
	public NLU(){
		if (!PSDKInitializer.api_value.endsWith("NLPTest") )throw new IllegalStateException("PSDK未初始化，请先初始化PSDK");
	}
	public String processing(Context context,String text){
		return null;
	}
	public String processing(Context context,String text,String name){
		return null;
	}
	
}
