/*
 * A serializable order record whose public fields callers set directly. shop_name and shopName are
 * separate fields, and toString renders all thirteen fields in declaration order.
 */
package com.velsarix.yyspace.domain;

import java.io.Serializable;

/**
 * 订单实体类
 */
public class OrderInfo implements Serializable
{
	/**
	 * Fixed serialization version; changing it stops previously serialized OrderInfo objects from
	 * deserializing.
	 */
	private static final long serialVersionUID = 1L;

	public String id;
	public String sn;
	public String shop_name;
	public String point;
	public String money;
	public String count;
	public String time;
	public int state;
	public int type;
	public String bankCard;
	public String bankName;
	public String shopName;
	public String shopCount;
	
	@Override
	public String toString()
	{
		return "OrderInfo [id=" + id + ", sn=" + sn + ", shop_name="
				+ shop_name + ", point=" + point + ", money=" + money
				+ ", count=" + count + ", time=" + time + ", state=" + state
				+ ", type=" + type + ", bankCard=" + bankCard + ", bankName="
				+ bankName + ", shopName=" + shopName + ", shopCount="
				+ shopCount + "]";
	}
}
