/*
 * A serializable task record of public fields; its serialVersionUID of 2 must stay fixed for
 * stored instances to deserialize.
 */
package com.velsarix.yyspace.domain;

import java.io.Serializable;

/**
 * 任务订单
 */
public class TaskInfo implements Serializable
{
	private static final long serialVersionUID = 2L;
	public String id;
	public String name;
	public String num;
	public String money;
	public String account;
	public String point;
	public String time;
	public String bankUser;
	public String bankName;
	public String bankCard;
	public int state;
	public int type;
}
