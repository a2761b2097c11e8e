package com.eltanix.sdk.api.sr;

/**
 * getInstance returns null when this listener is null, so implementations must be passed non-null.
 */
public interface ISrListener{

	/**
	 * 返回语音结果回调接口
	 * @param msgType 返回结果消息类型 ：比如开始，中间结果，最终结果等
	 * @param session 当前会话ID
	 * @param json 返回结果为规定的json格式字符串
	 */
	public void onSrMsgProc(int msgType, long session, String json);
}
