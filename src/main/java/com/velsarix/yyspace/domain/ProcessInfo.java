/*
 * A text entry paired with an integer state that starts at 1.
 */
package com.velsarix.yyspace.domain;

public class ProcessInfo
{
	public String text;
	public int state = 1;
}
