/*
 * Plain data holder with a url string and two int positions, start and end.
 */
package com.renlelia.qixin.ui.widget;

class LinkSpec {
	String url;
	int start;
	int end;
}
