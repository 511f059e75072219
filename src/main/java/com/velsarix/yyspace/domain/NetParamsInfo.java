/*
 * One key/value pair; lists of these form the parameter list passed to BaseProtocol.loadNetData.
 */
package com.velsarix.yyspace.domain;

public class NetParamsInfo
{
	public String key;
	public String value;

	public NetParamsInfo()
	{
		super();
	}
	
	public NetParamsInfo(String k, String v)
	{
		this.key = k;
		this.value = v;
	}
}
