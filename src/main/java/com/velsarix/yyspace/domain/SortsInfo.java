/*
 * Pairs a Bitmap with a string id and display text.
 */
package com.velsarix.yyspace.domain;

import android.graphics.Bitmap;

public class SortsInfo
{
	public Bitmap bitmap;
	public String id;
	public String text;
}
