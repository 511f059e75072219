package com.velsarix.yyspace.domain;

import android.graphics.Bitmap;

public class SortsInfo
{
	public Bitmap bitamp;
	public String id;
	public String text;
}
